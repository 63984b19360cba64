/*
 * Groups a USB printer device with the interface and bulk-out endpoint picked for sending it data.
 */
package expo.modules.patternnativeprint

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal data class UsbPrinterTarget(
  val device: UsbDevice,
  val printerInterface: UsbInterface,
  val bulkOutEndpoint: UsbEndpoint
)
