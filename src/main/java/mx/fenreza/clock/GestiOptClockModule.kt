/*
 * Exposes an Expo module whose sample function returns the time since boot, counting deep sleep,
 * and the wall-clock time in milliseconds. Both are tagged with a random string fixed per module
 * instance.
 */
package mx.fenreza.clock

import android.os.SystemClock
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class GestiOptClockModule : Module() {
  /**
   * Two random UUIDs with hyphens removed give 64 hex characters; every sample from one instance
   * carries the same value.
   */
  private val domain: String = "${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", "")

  override fun definition() = ModuleDefinition {
    Name("GestiOptClock")

    Function<Any?>("sample") { ->
      val continuous = SystemClock.elapsedRealtime()
      val wall = System.currentTimeMillis()
      // Only values exactly representable as a JavaScript number are reported.
      if (continuous in 0..<9007199254740992L && wall in 0..<9007199254740992L) {
        mapOf(
          "domain" to domain,
          "continuous_ms" to continuous.toDouble(),
          "wall_ms" to wall.toDouble(),
          "includes_sleep" to true
        )
      } else {
        // For example, a wall clock set before the Unix epoch gives a negative value and the whole
        // sample is null.
        null
      }
    }
  }
}
