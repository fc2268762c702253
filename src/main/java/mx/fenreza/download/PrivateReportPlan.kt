/*
 * Describes one expected export: its ids, authorization epoch, format, exact size, hash, content
 * type, filename and validity window. The downloader calls validate before any request, then
 * accepts on the response headers before streaming, and uses signature as the required leading
 * bytes.
 */
package mx.fenreza.download

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import okhttp3.Response

data class PrivateReportPlan(
  val jobId: String,
  val reportId: String,
  val asOf: String,
  val expiresAt: String,
  val epoch: Long,
  val format: String,
  val size: Long,
  val sha256: String,
  val contentType: String,
  val filename: String
) {
  /**
   * A new array on each access; after validate, only pdf can reach the else branch.
   */
  val signature: ByteArray
    get() = when (format) {
      "csv" -> byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
      "xlsx" -> byteArrayOf(0x50, 0x4B, 0x03, 0x04)
      else -> byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2D)
    }

  // Parses the seconds-precision part of a UTC instant with six fractional digits.
  @Throws(ReportFailure::class)
  private fun parseInstant(value: String): Long {
    if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}Z").matches(value)) {
      throw ReportFailure("INVALID_REQUEST")
    }
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
      // Moving the Gregorian cutover to the earliest date makes every date parse as proleptic
      // Gregorian.
      calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { gregorianChange = Date(Long.MIN_VALUE) }
      isLenient = false
    }
    val position = ParsePosition(0)
    // take(19) drops the fraction and Z; the index must then reach 19, so the whole prefix was
    // consumed.
    val parsed = formatter.parse(value.take(19), position)
    if (parsed == null || position.index != 19) {
      throw ReportFailure("INVALID_REQUEST")
    }
    return parsed.time
  }

  @Throws(ReportFailure::class)
  fun validate() {
    // The epoch must be a positive whole number that a JavaScript number represents exactly.
    if (!reportUuid.matches(jobId) || !reportUuid.matches(reportId) || epoch !in 1..<9_007_199_254_740_992L) {
      throw ReportFailure("INVALID_REQUEST")
    }
    // PDFs are capped at 8 MiB (8388608 bytes), the other formats at 64 MiB.
    val maximum = if (format == "pdf") 8L * 1024L * 1024L else 64L * 1024L * 1024L
    // Parsing drops the fraction, so the final check on the last seven characters makes the window
    // exactly 24 hours, microseconds included.
    if (size !in 1..maximum || reportMime[format] != contentType ||
      !sha256.matches(Regex("[a-f0-9]{64}")) ||
      filename != "SaludDemo-transacciones-$reportId.$format" ||
      parseInstant(expiresAt) - parseInstant(asOf) != 24L * 60L * 60L * 1000L ||
      asOf.takeLast(7) != expiresAt.takeLast(7)
    ) {
      throw ReportFailure("INVALID_REQUEST")
    }
  }

  /**
   * Null when the header is absent or repeated, so a duplicated header fails every comparison.
   */
  private fun Response.singleHeader(name: String) = headers.values(name).singleOrNull()

  /**
   * Parameters are dropped from Content-Type, so "Text/CSV; charset=utf-8" compares as "text/csv".
   */
  fun accepts(response: Response) =
    response.code == 200 &&
      response.singleHeader("Content-Length") == size.toString() &&
      response.singleHeader("Content-Type")?.substringBefore(';')?.trim()?.lowercase() == contentType &&
      response.singleHeader("X-Report-Id") == reportId &&
      response.singleHeader("X-Export-Id") == jobId &&
      response.singleHeader("X-Report-As-Of") == asOf &&
      response.singleHeader("X-Authz-Epoch") == epoch.toString() &&
      (
        response.headers.values("Content-Encoding").isEmpty() ||
          response.singleHeader("Content-Encoding") == "identity"
        )
}
