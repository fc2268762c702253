package mx.fenreza.download

import java.io.File
import mx.fenreza.app.host
import mx.fenreza.app.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestiOptDownloadModuleTest {
  @Test
  fun directoryIsTheDownloadFolderInTheCache() {
    val activity = launch().get()
    val expected = File(activity.cacheDir.canonicalFile, "GestiOptTransactionDownloads").toURI().toString()
    assertEquals(expected, activity.host.call("GestiOptDownload", "directory", emptyList()))
  }
}
