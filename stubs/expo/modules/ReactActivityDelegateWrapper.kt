// Stand-in for Expo's ReactActivityDelegateWrapper (see README.md): it forwards to the delegate it
// wraps, and starts the module host when the app loads and ends it when the activity is destroyed.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  override fun isFabricEnabled() = delegate.isFabricEnabled

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity.applicationContext)
    delegate.onCreate(savedInstanceState)
  }

  override fun onBackPressed() = delegate.onBackPressed()

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.onDestroy()
  }
}
