package com.calrodor.patternmobile

import host.JsSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
      for (name in listOf("KingDraftUsbPrinter", "KingDraftIppUsbPrinter", "PatternNativePrint")) {
        assertTrue(name, activity.reactActivityDelegate.hasModule(name))
      }
    }
  }

  @Test
  fun backPressFinishesTheActivityOnS() {
    JsSide(JSONObject()).use { js ->
      js.activity.onBackPressed()
      assertTrue(js.activity.isFinishing)
    }
  }
}
