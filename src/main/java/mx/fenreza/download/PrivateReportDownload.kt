/*
 * Downloads one planned report export into a new per-id directory and returns a result map instead
 * of throwing. A download call checks the plan, request and response headers, then streams the
 * body while enforcing the exact size, leading signature and SHA-256. Each instance allows one
 * download; cancel may be called from another thread, setting a flag that check polls and
 * cancelling the stored OkHttp call. Every failure becomes a code, and a directory this call
 * created is deleted unless it succeeded.
 */
package mx.fenreza.download

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lowercase hex only; matches() must cover the whole string, so surrounding text is rejected.
 */
val reportUuid = Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")

/**
 * A format missing here yields null, which never equals the plan's contentType, so validate
 * rejects it.
 */
val reportMime = mapOf(
  "csv" to "text/csv",
  "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
  "pdf" to "application/pdf"
)

class PrivateReportDownload(
    root: File, private val id: String, private val plan: PrivateReportPlan, private val createSink: (File) -> PrivateReportSink,
    private val decodeError: (ByteArray) -> Map<String, String>
) {
    private val root = File(requireNotNull(root.parentFile).canonicalFile, root.name)
    private val cancelled = AtomicBoolean(false); private val started = AtomicBoolean(false); private val call = AtomicReference<Call?>(null)
    fun cancel() { cancelled.set(true); call.get()?.cancel() }
    private fun check() { if (cancelled.get()) throw ReportFailure("REQUEST_CANCELLED") }
    fun download(url: String, token: String, membership: String): Map<String, Any?> {
        // started is never reset, so a second call on the same instance always gets this busy
        // result and touches no files.
        if (!started.compareAndSet(false, true)) return mapOf("ok" to false, "status" to 0, "code" to "EXPORT_LOCAL_BUSY")
        // status stays 0 whenever failure happens before a response arrives.
        val directory = File(root, id); val result = linkedMapOf<String, Any?>(); var status = 0; var success = false; var created = false; var failure: Exception? = null
        try {
            plan.validate(); val uri = URI(url)
            // Since && binds tighter than ||, https is allowed for any host and http only for the
            // three listed hosts; the path must name exactly this plan's job.
            if (!reportUuid.matches(id) || !reportUuid.matches(membership) || url.length > 2048 || token.length > 8192 ||
                !Regex("(?:[0-9]{1,20}\\|)?[A-Za-z0-9._~+/-]+=*").matches(token) ||
                uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null || uri.host.isNullOrEmpty() ||
                (!(uri.scheme == "https" || uri.scheme == "http" && uri.host in listOf("localhost", "127.0.0.1", "10.0.2.2"))) ||
                uri.rawPath != "/api/gestiopt/v1/reports/exports/${plan.jobId}/download") throw ReportFailure("INVALID_REQUEST")
            check(); if (!root.isDirectory && !root.mkdirs()) throw ReportFailure("EXPORT_LOCAL_FAILED")
            // The id directory must then be new, because mkdir returns false when it already
            // exists.
            if (root.canonicalFile != root.absoluteFile) throw ReportFailure("EXPORT_LOCAL_FAILED"); privateDirectory(root)
            // Only a directory created here is removed again on failure
            if (!directory.mkdir()) throw ReportFailure("EXPORT_LOCAL_FAILED"); created = true; privateDirectory(directory)
            // Setting Accept-Encoding ourselves stops OkHttp from decompressing transparently, so
            // counted bytes match Content-Length.
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token").header("X-Membership-Id", membership)
                .header("Accept", plan.contentType).header("Accept-Encoding", "identity").build()
            val localCall = client.newCall(request); call.set(localCall); check()
            localCall.execute().use { response ->
                status = response.code
                if (response.code != 200) {
                    // One byte past the limit marks an oversized error body, which is not decoded
                    val bytes = ByteArray(16385); var offset = 0
                    response.body?.byteStream()?.use { input -> while (offset < 16385) { check(); val read = input.read(bytes, offset, 16385 - offset); if (read < 0) break; offset += read } }
                        ?: throw ReportFailure("HTTP_ERROR")
                    // A read of 16385 bytes marks the body oversized and skips decoding; other
                    // decoded keys stay in the returned map.
                    if (offset <= 16384) result.putAll(decodeError(bytes.copyOf(offset)))
                    bytes.fill(0)
                    // The decoder's code becomes the failure code; the finally block then
                    // overwrites ok, status and code.
                    throw ReportFailure(result["code"] as? String ?: "HTTP_ERROR")
                }
                if (!plan.accepts(response)) throw ReportFailure("INVALID_RESPONSE")
                val file = File(directory, plan.filename); val digest = MessageDigest.getInstance("SHA-256"); var bytes = 0L
                val magic = plan.signature; val buffer = ByteArray(65536)
                try {
                    createSink(file).use { sink ->
                        response.body?.byteStream()?.use { input ->
                            while (true) {
                                check(); val read = input.read(buffer); if (read < 0) break
                                // Rejecting before the write means at most plan.size bytes reach
                                // the sink. E.g. with a four-byte signature, a first read of 3
                                // bytes checks indices 0 to 2; the next read checks one byte
                                // against index 3.
                                val next = bytes + read; if (next > plan.size) throw ReportFailure("INVALID_RESPONSE")
                                // The leading bytes of the file must match the expected signature
                                val compare = min(read, max(0, magic.size - bytes.toInt())); for (index in 0 until compare) if (buffer[index] != magic[bytes.toInt() + index]) throw ReportFailure("INVALID_RESPONSE")
                                // The digest covers exactly the bytes written, so the hash check
                                // matches the stored file.
                                sink.write(buffer, read); digest.update(buffer, 0, read); bytes = next
                            }
                        } ?: throw ReportFailure("INVALID_RESPONSE")
                        // Lowercase hex, matching the format validate requires of plan.sha256.
                        check(); val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                        // bytes < magic.size rejects a body too short to have had its whole
                        // signature checked; sync runs only after every check passes.
                        if (bytes != plan.size || bytes < magic.size || sha != plan.sha256) throw ReportFailure("INVALID_RESPONSE"); sink.sync()
                    }
                } finally { buffer.fill(0) }
                // A cancel arriving while the sink closes still fails the download, and its
                // directory is removed.
                check()
                result.putAll(mapOf("ok" to true, "status" to 200, "uri" to file.toURI().toString(), "size" to bytes, "sha256" to plan.sha256))
                success = true
            }
        } catch (error: Exception) { failure = error } finally {
            // Cancellation takes precedence, so an IOException caused by cancel is reported as
            // REQUEST_CANCELLED.
            if (failure != null) result.putAll(mapOf("ok" to false, "status" to status, "code" to when {
                cancelled.get() -> "REQUEST_CANCELLED"; failure is ReportFailure -> failure.code; failure is IOException -> "NETWORK_UNAVAILABLE"; else -> "EXPORT_LOCAL_FAILED"
            }))
            // The stored call is cleared and cancelled on every path.
            call.getAndSet(null)?.cancel(); if (!success && created && !directory.deleteRecursively()) result["cleanup_failed"] = true
        }
        return result
    }

    companion object {
        /**
         * One client is shared by all instances; with redirects off, a 3xx response takes the
         * error path and keeps its status.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES).cache(null)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(120, TimeUnit.SECONDS).build()
        // Restricts the directory to owner-only access
        fun privateDirectory(directory: File) {
            // Permissions are cleared for everyone before owner-only grants are set, and any
            // refused change fails with EXPORT_LOCAL_FAILED.
            if (!directory.setReadable(false, false) || !directory.setWritable(false, false) || !directory.setExecutable(false, false) ||
                !directory.setReadable(true, true) || !directory.setWritable(true, true) || !directory.setExecutable(true, true)) throw ReportFailure("EXPORT_LOCAL_FAILED")
        }
    }
}
