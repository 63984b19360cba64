/*
 * Registers KingDraftUsbPrinterModule and the IPP-over-USB module with React Native, both built on
 * the same application context. The package adds no view managers.
 */
package com.calrodor.patternmobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class KingDraftUsbPrinterPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(
      KingDraftUsbPrinterModule(context),
      KingDraftIppUsbPrinterModule(context),
    )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
