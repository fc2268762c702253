// Stand-in for Expo's SplashScreenManager (see README.md): there is no splash screen to show, so
// registering only records the activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
