/*
 * Exposes native printing to JavaScript as an Expo module named PatternNativePrint. One function
 * parses a JSON pattern payload and sends it to the Android print framework, and two send
 * diagnostic documents that need no input. Two more write straight to a USB printer, taking a
 * Promise they settle themselves. They find a printer interface and send at once if permission is
 * already held. Otherwise they register a one-shot receiver, ask UsbManager for permission, and
 * leave the rest to the receiver. Every function runs on the main queue and needs a current
 * Activity.
 */
package expo.modules.patternnativeprint

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.print.PrintManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class PatternNativePrintModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PatternNativePrint")

    // Failures here are thrown, and Expo reports them to JavaScript as a rejection; a payload with
    // no entities array makes getJSONArray throw before any printing starts.
    AsyncFunction("printPattern") { payloadJson: String ->
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Printing requires an active Android Activity.")
      val payload = JSONObject(payloadJson)
      val jobName = payload.optString("jobName", "Pattern Mobile")
      val entities = payload.getJSONArray("entities")
      val drawables = parseDrawables(entities)
      // An entities array that parses to nothing, such as an empty array, is refused before the
      // print dialog opens.
      if (drawables.isEmpty()) {
        throw IllegalArgumentException("The selected pattern group contains no printable geometry.")
      }

      val printManager =
        activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
      printManager.print(jobName, PatternPrintDocumentAdapter(activity, drawables), null)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("printScaleDiagnostic") {
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Printing requires an active Android Activity.")
      val printManager =
        activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
      printManager.print(
        "Pattern Mobile - Temporary Scale Diagnostic",
        ScaleDiagnosticDocumentAdapter(activity),
        null,
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("printSafeMarginScaleDiagnostic") {
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Printing requires an active Android Activity.")
      val printManager =
        activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
      printManager.print(
        "Pattern Mobile - Temporary Safe-Margin Scale Diagnostic",
        SafeMarginScaleDiagnosticDocumentAdapter(activity),
        null,
      )
    }.runOnQueue(Queues.MAIN)

    // Because the Promise is taken explicitly, each early exit must reject and then return; on the
    // success paths the promise is handed on to sendUsbCalibrationAsync or to the receiver, which
    // settle it later.
    AsyncFunction("directUsbCalibrationPrint") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("USB_NO_ACTIVITY", "Direct USB printing requires an active Android Activity.", null)
        return@AsyncFunction
      }

      val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
      val printer = findUsbPrinter(usbManager)
      if (printer == null) {
        promise.reject(
          "USB_NO_PRINTER",
          "No connected USB printer-class interface with a bulk OUT endpoint was found.",
          null,
        )
        return@AsyncFunction
      }
      // The printer lookup is done once, so the direct path and the permission path use the same
      // device, interface and endpoint.
      val (device, interfaceToClaim, endpointToUse) = printer

      if (usbManager.hasPermission(device)) {
        sendUsbCalibrationAsync(usbManager, device, interfaceToClaim, endpointToUse, promise)
        return@AsyncFunction
      }

      // Prefixed with the package name so the action is unique to this app; directUsbPatternPrint
      // builds the same string.
      val permissionAction = "${activity.packageName}.PATTERN_USB_PERMISSION"
      // Register the receiver before requesting permission.
      val receiver =
        UsbCalibrationPermissionReceiver(
          permissionAction = permissionAction,
          usbManager = usbManager,
          device = device,
          promise = promise,
          printerInterface = interfaceToClaim,
          endpoint = endpointToUse,
        )
      val filter = IntentFilter(permissionAction)
      // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
      // this action to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        activity.registerReceiver(receiver, filter)
      }

      val flags =
        PendingIntent.FLAG_UPDATE_CURRENT or
          // From Android 12 a PendingIntent must declare its mutability; it is made mutable so
          // UsbManager can add the permission result to the broadcast.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
          } else {
            0
          }
      // Request code 0 keeps this PendingIntent apart from the one in directUsbPatternPrint, which
      // uses 1 with the same action; with FLAG_UPDATE_CURRENT a shared code would make both match
      // one PendingIntent.
      val permissionIntent =
        PendingIntent.getBroadcast(
          activity,
          0,
          Intent(permissionAction).setPackage(activity.packageName),
          flags,
        )
      // If the request throws, no broadcast will arrive, so the receiver is removed and the
      // promise rejected here; otherwise the receiver now owns the promise.
      try {
        usbManager.requestPermission(device, permissionIntent)
      } catch (error: Exception) {
        try {
          activity.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
          // Receiver was not successfully registered.
        }
        promise.reject("USB_PERMISSION_REQUEST_FAILED", "Unable to request USB printer permission.", error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("directUsbPatternPrint") { payloadJson: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("USB_NO_ACTIVITY", "Direct USB printing requires an active Android Activity.", null)
        return@AsyncFunction
      }

      // Each parsing step rejects with its own error code rather than throwing, since this
      // function must settle the promise itself.
      val payload =
        try {
          JSONObject(payloadJson)
        } catch (error: Exception) {
          promise.reject("USB_INVALID_PATTERN", "The direct USB pattern payload is invalid.", error)
          return@AsyncFunction
        }
      val drawables =
        try {
          parseDrawables(payload.getJSONArray("entities"))
        } catch (error: Exception) {
          // The exception's own message is passed through when present, so JavaScript sees why the
          // geometry was refused.
          promise.reject(
            "USB_UNSUPPORTED_GEOMETRY",
            error.message ?: "The pattern contains unsupported geometry.",
            error,
          )
          return@AsyncFunction
        }
      if (drawables.isEmpty()) {
        promise.reject("USB_EMPTY_PATTERN", "The selected pattern group contains no printable geometry.", null)
        return@AsyncFunction
      }
      // Defaults to "pattern" when the payload has no group, and is passed unchanged to the
      // sender.
      val group = payload.optString("group", "pattern")

      val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
      // The payload is parsed before the printer lookup, so a bad payload is reported even when no
      // printer is attached.
      val printer = findUsbPrinter(usbManager)
      if (printer == null) {
        promise.reject(
          "USB_NO_PRINTER",
          "No connected USB printer-class interface with a bulk OUT endpoint was found.",
          null,
        )
        return@AsyncFunction
      }
      val (device, interfaceToClaim, endpointToUse) = printer

      if (usbManager.hasPermission(device)) {
        sendUsbPatternAsync(
          usbManager,
          device,
          interfaceToClaim,
          endpointToUse,
          drawables,
          group,
          promise,
        )
        return@AsyncFunction
      }

      val permissionAction = "${activity.packageName}.PATTERN_USB_PERMISSION"
      // Register the receiver before requesting permission; it keeps the parsed
      // drawables so parsing is not repeated.
      val receiver =
        UsbPatternPermissionReceiver(
          permissionAction = permissionAction,
          usbManager = usbManager,
          device = device,
          promise = promise,
          printerInterface = interfaceToClaim,
          endpoint = endpointToUse,
          drawables = drawables,
          group = group,
        )
      val filter = IntentFilter(permissionAction)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        activity.registerReceiver(receiver, filter)
      }

      val flags =
        PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
          } else {
            0
          }
      // Request code 1 for the pattern flow, versus 0 for calibration.
      val permissionIntent =
        PendingIntent.getBroadcast(
          activity,
          1,
          Intent(permissionAction).setPackage(activity.packageName),
          flags,
        )
      // A failed request means no broadcast will arrive, so the receiver is removed and the
      // promise rejected here.
      try {
        usbManager.requestPermission(device, permissionIntent)
      } catch (error: Exception) {
        try {
          activity.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
          // Receiver was not successfully registered.
        }
        promise.reject(
          "USB_PERMISSION_REQUEST_FAILED",
          "Unable to request USB printer permission.",
          error,
        )
      }
    }.runOnQueue(Queues.MAIN)
  }
}
