/*
 * Starts the app's activity through JsSide with an empty JSON input and checks its application
 * class, theme, main component, registered modules and back-press handling. Each test wraps JsSide
 * in use, so it is closed even when an assertion fails.
 */
package com.calrodor.patternmobile

import android.os.Build
import host.JsSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithAppThemeMainComponentAndEveryModule() {
    JsSide(JSONObject()).use { js ->
      val activity = js.activity
      assertTrue(activity.application is MainApplication)
      val colors = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
      assertEquals(activity.getColor(R.color.colorPrimary), colors.getColor(0, 0))
      colors.recycle()
      assertEquals("main", activity.reactActivityDelegate.mainComponentName)
      // The module name is passed as the assertion message, so a failure names the module the
      // activity's delegate lacks.
      for (name in listOf("KingDraftUsbPrinter", "KingDraftIppUsbPrinter", "PatternNativePrint")) {
        assertTrue(name, activity.reactActivityDelegate.hasModule(name))
      }
    }
  }

  @Test
  fun backPressFinishesOnSAndMovesTheTaskBackOnR() {
    JsSide(JSONObject()).use { js ->
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      try {
        js.activity.onBackPressed()
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
      }
      assertTrue(shadowOf(js.activity).isTaskMovedToBack)
      assertFalse(js.activity.isFinishing)
      // With the version restored, the same press finishes the activity instead of moving the task
      // back.
      js.activity.onBackPressed()
      assertTrue(js.activity.isFinishing)
    }
  }
}
