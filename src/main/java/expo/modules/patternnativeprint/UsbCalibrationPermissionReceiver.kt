/*
 * Resumes a direct USB calibration print once the user answers the permission request made by
 * PatternNativePrintModule. On its first matching broadcast it removes itself, then either rejects
 * the promise or hands it to sendUsbCalibrationAsync.
 */
package expo.modules.patternnativeprint

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import expo.modules.kotlin.Promise

internal class UsbCalibrationPermissionReceiver(
  private val permissionAction: String,
  private val usbManager: UsbManager,
  private val device: UsbDevice,
  private val promise: Promise,
  private val printerInterface: UsbInterface,
  private val endpoint: UsbEndpoint,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != permissionAction) return
    try {
      // Unregistering first makes the receiver one-shot, so a repeated broadcast cannot send
      // twice.
      context.unregisterReceiver(this)
    } catch (_: IllegalArgumentException) {
      // The receiver was already unregistered.
    }
    // Permission is read back from UsbManager, not from the intent's extras.
    if (!usbManager.hasPermission(device)) {
      promise.reject("USB_PERMISSION_DENIED", "USB printer permission was denied.", null)
      return
    }
    sendUsbCalibrationAsync(usbManager, device, printerInterface, endpoint, promise)
  }
}
