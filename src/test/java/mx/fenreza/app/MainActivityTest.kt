package mx.fenreza.app

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsMainActivityWithTheWrappedDefaultDelegate() {
    val activity = launch().get() as MainActivity
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.mainComponentName)
    assertEquals(DefaultNewArchitectureEntryPoint.fabricEnabled, wrapper.delegate.isFabricEnabled)
  }
}
