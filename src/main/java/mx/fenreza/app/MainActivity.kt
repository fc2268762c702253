/*
 * Hosts the React Native root component "main" inside an activity that registers the Expo splash
 * screen before creation. It builds its React delegate as the default one, with Fabric enabled as
 * the new-architecture entry point reports, wrapped for Expo modules.
 */
package mx.fenreza.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means no saved view state is restored when the
    // activity is recreated.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below, send the task to the background instead of finishing the activity.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task cannot be moved, and then the default back
      // handling runs instead.
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
