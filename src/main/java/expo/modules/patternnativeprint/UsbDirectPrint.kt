package expo.modules.patternnativeprint

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import expo.modules.kotlin.Promise
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * HP-GL/2 plotter units per inch, one world unit.
 */
private const val PLOTTER_UNITS_PER_INCH = 1016f

/**
 * The first attached device, by device ID, with a printer-class interface at alternate setting 0
 * that has a bulk OUT endpoint; null when none.
 */
internal fun findUsbPrinter(usbManager: UsbManager): UsbPrinterTarget? {
  for (device in usbManager.deviceList.values.sortedBy { it.deviceId }) {
    for (interfaceIndex in 0 until device.interfaceCount) {
      val usbInterface = device.getInterface(interfaceIndex)
      if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER || usbInterface.alternateSetting != 0) continue
      for (endpointIndex in 0 until usbInterface.endpointCount) {
        val endpoint = usbInterface.getEndpoint(endpointIndex)
        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
          return UsbPrinterTarget(device, usbInterface, endpoint)
        }
      }
    }
  }
  return null
}

/**
 * Sends the calibration figure as a job named "calibration"; see [sendUsbPatternAsync].
 */
internal fun sendUsbCalibrationAsync(
  usbManager: UsbManager,
  device: UsbDevice,
  printerInterface: UsbInterface,
  endpoint: UsbEndpoint,
  promise: Promise,
) = sendUsbPatternAsync(usbManager, device, printerInterface, endpoint, calibrationDrawables, "calibration", promise)

/**
 * Encodes the drawables as an HP-GL/2 job named after [group] and sends it off the main thread,
 * then settles [promise] once.
 */
internal fun sendUsbPatternAsync(
  usbManager: UsbManager,
  device: UsbDevice,
  printerInterface: UsbInterface,
  endpoint: UsbEndpoint,
  drawables: List<Drawable>,
  group: String,
  promise: Promise,
) {
  thread(name = "pattern-usb-print") {
    try {
      sendUsbJob(usbManager, device, printerInterface, endpoint, encodeHpgl2Job(drawables, group), promise)
    } catch (error: Exception) {
      promise.reject("USB_PRINT_FAILED", error.message ?: "Unable to send the USB print job.", error)
    }
  }
}

/**
 * A PJL job that enters PCL, switches to HP-GL/2 and draws every drawable at full scale with PU/PD,
 * in plotter units from the pattern's minimum corner, then returns to PCL and ends the job.
 */
internal fun encodeHpgl2Job(drawables: List<Drawable>, group: String): ByteArray {
  val bounds = calculateBounds(drawables)
  val uel = "\u001b%-12345X"
  val name = group.replace("\"", "'")
  val job = StringBuilder()
  job.append("$uel@PJL JOB NAME=\"$name\"\r\n@PJL ENTER LANGUAGE=PCL\r\n")
  job.append("\u001bE\u001b%0BIN;SP1;")
  for (drawable in drawables) {
    val points = drawnPoints(drawable).map {
      "${((it.x - bounds.minX) * PLOTTER_UNITS_PER_INCH).roundToInt()},${((it.y - bounds.minY) * PLOTTER_UNITS_PER_INCH).roundToInt()}"
    }
    job.append("PU${points.first()};")
    if (points.size > 1) job.append("PD${points.drop(1).joinToString(",")};")
  }
  job.append("PU;SP0;\u001b%0A\u001bE")
  job.append("$uel@PJL EOJ NAME=\"$name\"\r\n$uel")
  return job.toString().toByteArray(Charsets.US_ASCII)
}

/**
 * Opens the device, claims the interface (force), sends 16 KiB chunks with a 5 s timeout each and
 * releases and closes on every path, as KingDraftUsbPrinterModule.transmitRaw does.
 */
private fun sendUsbJob(
  usbManager: UsbManager,
  device: UsbDevice,
  printerInterface: UsbInterface,
  endpoint: UsbEndpoint,
  bytes: ByteArray,
  promise: Promise,
) {
  val connection = usbManager.openDevice(device)
  if (connection == null) {
    promise.reject("USB_OPEN_FAILED", "Unable to open the USB printer. Bytes acknowledged: 0.", null)
    return
  }
  var sent = 0
  var claimed = false
  try {
    claimed = connection.claimInterface(printerInterface, true)
    if (!claimed) {
      promise.reject("USB_CLAIM_FAILED", "Unable to claim the USB printer interface. Bytes acknowledged: 0.", null)
      return
    }
    while (sent < bytes.size) {
      val size = minOf(16 * 1024, bytes.size - sent)
      val result = connection.bulkTransfer(endpoint, bytes, sent, size, 5_000)
      if (result <= 0 || result > size) throw IllegalStateException("USB transfer failed or timed out.")
      sent += result
    }
  } catch (error: Exception) {
    promise.reject("USB_TRANSFER_FAILED", "${error.message} Bytes acknowledged: $sent of ${bytes.size}.", error)
    return
  } finally {
    try {
      if (claimed) connection.releaseInterface(printerInterface)
    } finally {
      connection.close()
    }
  }
  promise.resolve(mapOf("bytesTransferred" to sent))
}
