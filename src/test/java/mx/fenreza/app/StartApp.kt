/*
 * Holds the shared test helpers and the start command. launch() resolves the launcher intent to
 * its activity class and brings that activity up, and host reads the module host from the
 * activity's delegate wrapper; the other tests use both. StartApp passes each script line to
 * host.call, keeps async futures so that a later await can join them, and prints every result as
 * JSON.
 */
package mx.fenreza.app

import android.app.Activity
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the activity that Android's launcher intent for this package names. */
fun launch(): ActivityController<out Activity> {
  // getLaunchIntentForPackage returns null when no launcher activity is declared for the package,
  // and requireNotNull turns that into a clear failure.
  val intent = requireNotNull(RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("mx.fenreza.app"))
  // setup() runs the activity through create, start and resume, so the delegate and its module
  // host exist by the time this returns.
  return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
}

val Activity.host: AppContext
  get() = ((this as ReactActivity).reactActivityDelegate as ReactActivityDelegateWrapper).appContext

/**
 * The start command (see README.md), not a test: it launches the app, then plays the JavaScript
 * side, reading one call a line from the file that -Dcalls names; `await` waits, as JavaScript's
 * await does, for the async calls before it.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class StartApp {
  /**
   * wrap turns maps and lists into JSON and null into JSONObject.NULL, which prints as null. A
   * string comes back bare and is quoted here, so a result of ok prints as "ok".
   */
  private fun json(value: Any?) = when (val wrapped: Any? = JSONObject.wrap(value)) {
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
  }

  @Test
  fun run() {
    val controller = launch()
    val host = controller.get().host
    val pending = ArrayList<CompletableFuture<*>>()
    // The closing await waits for what is still pending before the activity is destroyed.
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() } + "await") {
      if (line == "await") {
        // whenComplete has already printed any error, and runCatching stops one failed future from
        // ending the run. The list is never cleared, so a later await re-joins finished futures,
        // which return at once.
        pending.forEach { runCatching { it.join() } }
        continue
      }
      if (line == "back") {
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        println("back -> finishing: ${controller.get().isFinishing}")
        continue
      }
      val name = line.substringBefore(' ')
      // A line with no space falls back to "[]". For example, "GestiOptClock.sample" calls sample
      // with no arguments, while GestiOptDownload.cancel ["x"] passes the single argument "x".
      val arguments = JSONArray(line.substringAfter(' ', "[]"))
      try {
        val result = host.call(name.substringBefore('.'), name.substringAfter('.'),
          (0 until arguments.length()).map { arguments.get(it).takeUnless { value -> value == JSONObject.NULL } })
        if (result is CompletableFuture<*>) {
          // The result prints when the future completes, which can be after the output of later
          // lines.
          pending += result.whenComplete { value, error -> println("$name -> ${error ?: json(value)}") }
        } else {
          println("$name -> ${json(result)}")
        }
      } catch (error: Exception) {
        println("$name -> $error")
      }
    }
    // Destroying the activity runs the modules' OnDestroy handlers through the delegate wrapper.
    controller.pause().stop().destroy()
  }
}
