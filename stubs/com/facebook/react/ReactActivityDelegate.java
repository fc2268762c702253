// Stand-in for React Native's ReactActivityDelegate (React Native can't run here; see README.md):
// loading the app shows a plain root view, as no JavaScript runs to fill it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public boolean isFabricEnabled() {
    return false;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    activity.setContentView(new FrameLayout(activity));
  }

  /** Returns whether the app handled the press; with no JavaScript back handler it never does. */
  public boolean onBackPressed() {
    return false;
  }

  /**
   * This does nothing here, whereas React Native's delegate tells its React host that it is
   * destroyed.
   */
  public void onDestroy() {}
}
