/*
 * Checks, under Robolectric, what the package's launcher activity sets up and how it handles the
 * back button. The first test follows the delegate chain: a ReactActivityDelegateWrapper around a
 * DefaultReactActivityDelegate for the component "main", the splash registration, and both native
 * modules, whose host holds the application context rather than the activity. The second test
 * rewrites the static Build.VERSION.SDK_INT to reach the Android 11 branch, then restores the old
 * value in a finally block so that a failed assertion cannot leave the wrong SDK level in place.
 */
package mx.fenreza.app

import android.os.Build
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import mx.fenreza.clock.GestiOptClockModule
import mx.fenreza.download.GestiOptDownloadModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsMainActivityWithTheWrappedDefaultDelegateAndBothModules() {
    val activity = launch().get() as MainActivity
    assertSame(activity, SplashScreenManager.registeredActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.mainComponentName)
    assertEquals(DefaultNewArchitectureEntryPoint.fabricEnabled, wrapper.delegate.isFabricEnabled)
    val modules = activity.host.modules
    assertTrue(modules["GestiOptClock"] is GestiOptClockModule)
    assertTrue(modules["GestiOptDownload"] is GestiOptDownloadModule)
    modules.values.forEach { assertSame(activity.applicationContext, it.appContext.reactContext) }
  }

  @Suppress("DEPRECATION")
  @Test
  fun backFinishesOnLaterAndroidAndMovesTheTaskBackOnAndroid11() {
    // At the configured SDK level, a back press finishes the activity and leaves the task where it
    // is.
    val later = launch().get()
    later.onBackPressed()
    assertTrue(later.isFinishing)
    assertFalse(shadowOf(later).isTaskMovedToBack)

    val sdk = Build.VERSION.SDK_INT
    // R is Android 11. On it, a task-root activity moves its task to the back instead of
    // finishing.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = launch().get()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val notRoot = launch().get()
      // Clearing the task-root flag shows that the Android 11 path applies only to the root
      // activity; any other activity still finishes.
      shadowOf(notRoot).setIsTaskRoot(false)
      notRoot.onBackPressed()
      assertTrue(notRoot.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
