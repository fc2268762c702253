/*
 * Implements an Expo native module that downloads one private report at a time into a per-id
 * folder under the app cache, and later removes finished folders. start parses and checks a JSON
 * plan, registers a PrivateReportDownload in the shared active slot under lock, then runs it off
 * the lock on the IO dispatcher. cancel either cancels that running download or records the id so
 * that a later start with that id fails at once. clearCompleted refuses to run while a download is
 * active, and start reports caught exceptions as a map with ok false, status 0 and a code.
 */
package mx.fenreza.download

import android.system.Os
import android.system.OsConstants
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class GestiOptDownloadModule : Module() {
    /**
     * Pairs the request id with its download so cancel can match by id, and so start's finally can
     * clear only its own entry through compareAndSet.
     */
    private data class Active(val id: String, val download: PrivateReportDownload)

    /**
     * Holds at most one running download: set only under lock, cleared by compareAndSet, and read
     * without the lock by OnDestroy.
     */
    private val active = AtomicReference<Active?>(null)
    /**
     * Guards the check-then-register step in start, the cancel bookkeeping and clearCompleted, so
     * a cancel cannot fall between the checks and registration.
     */
    private val lock = Any()
    /**
     * Accepts only the fixed prefix, a lowercase 8-4-4-4-12 hex id and a csv, xlsx or pdf
     * extension; uppercase hex or any other extension fails.
     */
    private val reportFilename = Regex("SaludDemo-transacciones-[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.(?:csv|xlsx|pdf)")

    // Ids cancelled before their download started; only the 128 most recent are kept.
    private val cancelledBeforeStart = LinkedHashSet<String>()

    /**
     * The cache path is canonicalised so the canonical-versus-absolute checks in clearCompleted
     * compare only links below it; a missing React context throws, and start reports that as
     * INVALID_REQUEST.
     */
    private fun root(): File {
        val cache = requireNotNull(appContext.reactContext).cacheDir.canonicalFile
        return File(cache, "GestiOptTransactionDownloads")
    }

    override fun definition() = ModuleDefinition {
        Name("GestiOptDownload")

        Function("directory") {
            root().toURI().toString()
        }

        AsyncFunction("start") Coroutine { id: String, url: String, token: String, membership: String, json: String ->
            withContext(Dispatchers.IO) {
                // Declared outside the try so finally knows whether this call registered itself;
                // it stays null when parsing or a check throws, leaving another call's entry
                // untouched.
                var current: Active? = null
                try {
                    val plan = parsePlan(json)
                    synchronized(lock) {
                        // Consumes the earlier cancel marker, so one cancel blocks exactly one
                        // start.
                        if (cancelledBeforeStart.remove(id)) throw ReportFailure("REQUEST_CANCELLED")
                        if (active.get() != null) throw ReportFailure("EXPORT_LOCAL_BUSY")
                        current = Active(id, PrivateReportDownload(root(), id, plan, ::createSink, ::decodeError))
                        active.set(current)
                    }
                    // Runs outside the lock so cancel can acquire it and reach this download
                    // meanwhile; the download's return value becomes the JavaScript result.
                    current!!.download.download(url, token, membership)
                } catch (exception: Exception) {
                    // A ReportFailure keeps its own code; any other Exception, such as a
                    // JSONException from parsePlan, becomes INVALID_REQUEST.
                    mapOf(
                        "ok" to false,
                        "status" to 0,
                        "code" to if (exception is ReportFailure) exception.code else "INVALID_REQUEST",
                    )
                } finally {
                    current?.let { active.compareAndSet(it, null) }
                }
            }
        }

        Function("cancel") { id: String ->
            synchronized(lock) {
                // A cancel carrying a different id never touches the running download.
                val download = active.get()?.takeIf { it.id == id }?.download
                if (download != null) {
                    download.cancel()
                } else if (reportUuid.matches(id)) {
                    cancelledBeforeStart.remove(id)
                    cancelledBeforeStart.add(id)
                    if (cancelledBeforeStart.size > 128) cancelledBeforeStart.remove(cancelledBeforeStart.first())
                }
            }
        }

        AsyncFunction("clearCompleted") {
            synchronized(lock) {
                // Refuses while a download runs, so its folder is never deleted mid-write.
                if (active.get() != null) return@synchronized false
                try {
                    val parent = root()
                    if (!parent.exists()) return@synchronized true
                    // Stops if the root folder itself resolves elsewhere through a link.
                    if (parent.canonicalFile != parent.absoluteFile) return@synchronized false
                    val directories = parent.listFiles() ?: return@synchronized false
                    for (directory in directories) {
                        // Folders with other names, plain files and linked folders are skipped
                        // without failing the call.
                        if (!reportUuid.matches(directory.name) || !directory.isDirectory ||
                            directory.canonicalFile != directory.absoluteFile
                        ) {
                            continue
                        }

                        // An empty folder passes the all check and is deleted.
                        val files = directory.listFiles() ?: return@synchronized false
                        // Only directories holding nothing but finished report files are removed.
                        val deletable = files.all { file ->
                            (file.name in listOf("report.csv", "report.xlsx", "report.pdf") || reportFilename.matches(file.name)) &&
                                file.isFile && file.canonicalFile == file.absoluteFile
                        }
                        if (!deletable) continue
                        // Stops at the first failed delete; folders removed before it stay
                        // removed.
                        if (!directory.deleteRecursively()) return@synchronized false
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }

        OnDestroy {
            active.get()?.download?.cancel()
        }
    }

    @Throws(JSONException::class)
    private fun parsePlan(json: String): PrivateReportPlan {
        // Counts UTF-16 chars, so at most 4096.
        if (json.length > 4 * 1024) throw ReportFailure("INVALID_REQUEST")
        val root = JSONObject(json)
        val keys = root.keys().asSequence().toSet()
        val expected = setOf(
            "job_id",
            "report_id",
            "as_of",
            "expires_at",
            "authz_epoch",
            "format",
            "size",
            "sha256",
            "content_type",
            "filename",
        )
        // Set equality demands exactly these ten keys, with none extra and none missing.
        if (keys != expected) throw ReportFailure("INVALID_REQUEST")
        val plan = PrivateReportPlan(
            root.string("job_id"),
            root.string("report_id"),
            root.string("as_of"),
            root.string("expires_at"),
            root.number("authz_epoch"),
            root.string("format"),
            root.number("size"),
            root.string("sha256"),
            root.string("content_type"),
            root.string("filename"),
        )
        plan.validate()
        return plan
    }

    /**
     * Keeps error.code only when it is in the allow-list and request_id only when it matches
     * reportUuid; malformed JSON or a missing error object yields an empty map.
     */
    private fun decodeError(bytes: ByteArray): Map<String, String> {
        val result = linkedMapOf<String, String>()
        try {
            val error = JSONObject(String(bytes, Charsets.UTF_8)).getJSONObject("error")
            val code = error.optString("code")
            if (code in setOf(
                    "UNAUTHENTICATED",
                    "AUTH_REQUIRED",
                    "SESSION_EXPIRED",
                    "VERSION_CONFLICT",
                    "REPORT_SNAPSHOT_EXPIRED",
                    "REPORT_SNAPSHOT_REVIEW",
                    "EXPORT_FILE_REVIEW",
                    "EXPORT_NOT_READY",
                    "FORBIDDEN",
                    "RATE_LIMITED",
                )
            ) {
                result["code"] = code
            }
            val requestId = error.optString("request_id")
            if (reportUuid.matches(requestId)) result["request_id"] = requestId
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * O_EXCL fails if the file exists, and O_NOFOLLOW refuses a link as the last path part; fchmod
     * then sets 0600 exactly, whatever umask applied at open.
     */
    private fun createSink(file: File): PrivateReportSink {
        // Owner read/write only (0600).
        val descriptor =
            Os.open(
                file.path,
                OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_NOFOLLOW,
                OsConstants.S_IRUSR or OsConstants.S_IWUSR,
            )
        val output =
            try {
                Os.fchmod(descriptor, OsConstants.S_IRUSR or OsConstants.S_IWUSR)
                FileOutputStream(descriptor)
            } catch (_: Exception) {
                // Closes the raw descriptor when the stream was never built, since nothing else
                // owns it.
                Os.close(descriptor)
                throw ReportFailure("EXPORT_LOCAL_FAILED")
            }
        return object : PrivateReportSink {
            override fun write(bytes: ByteArray, count: Int) {
                try {
                    output.write(bytes, 0, count)
                } catch (_: Exception) {
                    throw ReportFailure("EXPORT_LOCAL_FAILED")
                }
            }

            override fun sync() {
                try {
                    // Forces written bytes to storage before the caller treats the file as
                    // complete.
                    output.fd.sync()
                } catch (_: Exception) {
                    throw ReportFailure("EXPORT_LOCAL_FAILED")
                }
            }

            override fun close() {
                try {
                    output.close()
                } catch (_: Exception) {
                    throw ReportFailure("EXPORT_LOCAL_FAILED")
                }
            }
        }
    }

    companion object {
        private fun JSONObject.string(key: String): String {
            // get throws when the key is absent; a number, null or nested object in place of a
            // string is rejected.
            return get(key) as? String ?: throw ReportFailure("INVALID_REQUEST")
        }

        /**
         * The parser yields Int or Long for integers; fractional values arrive as Double and are
         * rejected.
         */
        private fun JSONObject.number(key: String): Long {
            val value = get(key)
            return when (value) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw ReportFailure("INVALID_REQUEST")
            }
        }
    }
}
