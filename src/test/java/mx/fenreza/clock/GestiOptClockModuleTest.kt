/*
 * Checks the shape of GestiOptClock.sample: exactly four keys, a domain of 64 lowercase hex
 * characters, two Double clock readings and includes_sleep set to true. The domain stays the same
 * across calls on one host.
 */
package mx.fenreza.clock

import mx.fenreza.app.host
import mx.fenreza.app.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestiOptClockModuleTest {
  private fun sample(host: expo.modules.kotlin.AppContext) = host.call("GestiOptClock", "sample", emptyList()) as Map<*, *>

  @Test
  fun sampleCarriesAFixedDomainForEachInstance() {
    val host = launch().get().host
    val first = sample(host)
    assertEquals(setOf("domain", "continuous_ms", "wall_ms", "includes_sleep"), first.keys)
    assertTrue((first["domain"] as String).matches(Regex("[0-9a-f]{64}")))
    assertTrue(first["continuous_ms"] is Double && first["wall_ms"] is Double)
    assertEquals(true, first["includes_sleep"])
    assertEquals(first["domain"], sample(host)["domain"])
    // A newly launched activity brings a new host and new module instances, so the domain differs.
    assertNotEquals(first["domain"], sample(launch().get().host)["domain"])
  }
}
