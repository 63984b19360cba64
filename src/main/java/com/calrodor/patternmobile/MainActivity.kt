package com.calrodor.patternmobile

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
    // Splash screen registration comes first, ahead of the theme and super.onCreate.
    SplashScreenManager.registerOnActivity(this)
    // Set the theme to AppTheme before onCreate.
    setTheme(R.style.AppTheme);
    // Saved instance state is not passed on.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ){})

  /**
   * Align the back button behavior with Android S
   * where moving root activities to background instead of finishing activities.
   * @see <a href="https://developer.android.com/reference/android/app/Activity#onBackPressed()">onBackPressed</a>
   */
  override fun invokeDefaultOnBackPressed() {
      // On Android R and earlier, back moves the task to the background instead of finishing the
      // root activity.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when this activity is not the root of its task.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Returns so the default handler does not also run after the task has moved back.
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than {@link Activity#moveTaskToBack} in fact.
      super.invokeDefaultOnBackPressed()
  }
}
