/*
 * Resumes a direct USB pattern print after the permission request, holding the drawables and group
 * the module already parsed so the payload is not parsed again. On its first broadcast with the
 * expected action it removes itself and rejects if permission is still missing. Otherwise it
 * passes everything to sendUsbPatternAsync, which then owns the promise.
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

internal class UsbPatternPermissionReceiver(
  private val permissionAction: String,
  private val usbManager: UsbManager,
  private val device: UsbDevice,
  private val promise: Promise,
  private val printerInterface: UsbInterface,
  private val endpoint: UsbEndpoint,
  private val drawables: List<Drawable>,
  private val group: String,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != permissionAction) return
    try {
      // Removed before any other work so that only one send or rejection can come from this
      // receiver.
      context.unregisterReceiver(this)
    } catch (_: IllegalArgumentException) {
      // The receiver was already unregistered.
    }
    if (!usbManager.hasPermission(device)) {
      promise.reject("USB_PERMISSION_DENIED", "USB printer permission was denied.", null)
      return
    }
    sendUsbPatternAsync(
      usbManager,
      device,
      printerInterface,
      endpoint,
      drawables,
      group,
      promise,
    )
  }
}
