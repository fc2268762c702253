/*
 * Receives streamed report bytes; download writes, syncs once after verification, then closes.
 */
package mx.fenreza.download

import java.io.Closeable

interface PrivateReportSink : Closeable {
  @Throws(ReportFailure::class)
  fun write(bytes: ByteArray, count: Int)

  @Throws(ReportFailure::class)
  fun sync()
}
