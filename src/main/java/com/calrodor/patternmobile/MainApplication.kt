package com.calrodor.patternmobile

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

/**
 * The app's start: its React Native host registers the USB printer package. The Expo module is
 * registered by autolinking through expo-module.config.json.
 */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(KingDraftUsbPrinterPackage())
    }
}
