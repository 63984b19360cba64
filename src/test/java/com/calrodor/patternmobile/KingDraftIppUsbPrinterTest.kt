/*
 * Exercises the KingDraftIppUsbPrinter module against fake USB devices described in JSON:
 * availability, IPP printing, its error codes, and an ID kept across a reconnect. The calls
 * address the IPP printer as 1005 and the raw-only printer as 1002. Each test builds a JsSide from
 * input() and closes it with use.
 */
package com.calrodor.patternmobile

import android.hardware.usb.UsbManager
import android.util.Base64
import host.JsSide
import host.UsbPrinters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class KingDraftIppUsbPrinterTest {
  private val module = "KingDraftIppUsbPrinter"
  private val ipp = "/dev/bus/usb/001/005"

  /** An IPP-over-USB printer (1005, permission as given) and a raw-only printer (1002). */
  private fun input(name: String = ipp, permission: Boolean = true) = JSONObject("""{"usbDevices": [
    {"name": "$name", "vendorId": 1008, "productId": 18, "permission": $permission, "interfaces": [{"class": 7, "protocol": 4}]},
    {"name": "/dev/bus/usb/001/002", "vendorId": 1008, "productId": 17, "permission": true, "interfaces": [{"class": 7}]}]}""")

  private fun pdf(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Test
  fun availabilityNeedsAnIppInterface() {
    JsSide(input()).use {
      // Both devices are printer class, but only the one whose interface has protocol 4 counts as
      // available.
      assertEquals(true, it.call(module, "isAvailable", 1005.0).value)
      assertEquals(false, it.call(module, "isAvailable", 1002.0).value)
      // A negative ID is rejected as invalid, while a well-formed but unknown ID is reported as
      // detached.
      assertEquals("Invalid USB device ID.", it.call(module, "isAvailable", -1.0).message)
      assertEquals("USB device is no longer attached.", it.call(module, "isAvailable", 9999.0).message)
    }
  }

  @Test
  fun printsThroughIppeveprinter() {
    JsSide(input()).use {
      // A PDF header followed by 3,000 random bytes, so the spooled copy matches only if every
      // byte arrives unchanged.
      val document = "%PDF-1.4\n".toByteArray() + Random.nextBytes(3_000)
      assertEquals(mapOf("bytesTransferred" to document.size), it.call(module, "printIpp", 1005.0, pdf(document), "application/pdf").value)
      // Any one file in the device's spool folder that holds exactly these bytes is enough.
      assertTrue(UsbPrinters.spoolFolder(ipp).listFiles()!!.any { file -> file.readBytes().contentEquals(document) })
    }
  }

  @Test
  fun printErrors() {
    JsSide(input()).use {
      val advertised = it.call(module, "printIpp", 1005.0, pdf(byteArrayOf(1)), "image/urf").message!!
      assertTrue(advertised, advertised.startsWith("Printer does not advertise image/urf over IPP."))
      // An empty document fails with the transmission code rather than with a format message.
      assertEquals("E_IPP_USB_TRANSMISSION", it.call(module, "printIpp", 1005.0, "", "application/pdf").code)
      assertEquals("Invalid IPP document format.", it.call(module, "printIpp", 1005.0, pdf(byteArrayOf(1)), " ").message)
      // The first job is started without waiting, so the next call overlaps it and is refused as
      // busy; awaiting it afterwards lets it settle before close.
      val first = it.start(module, "printIpp", 1005.0, pdf(byteArrayOf(1)), "image/urf")
      assertEquals("E_IPP_USB_BUSY", it.call(module, "printIpp", 1005.0, pdf(byteArrayOf(1)), "application/pdf").code)
      it.await(first)
    }
    // Here the IPP printer is present but lacks permission, so printing is refused with its own
    // message.
    JsSide(input(permission = false)).use {
      assertEquals("USB permission is required before IPP printing.", it.call(module, "printIpp", 1005.0, pdf(byteArrayOf(1)), "application/pdf").message)
    }
  }

  @Test
  fun aReconnectedPrinterKeepsItsOldId() {
    JsSide(input()).use {
      assertEquals(true, it.call(module, "isAvailable", 1005.0).value)
      val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
      // Removing the device at the old path and plugging the same vendor and product in at 001/007
      // acts as a reconnect, and the old ID 1005 must still resolve.
      shadowOf(usb).removeUsbDevice(usb.deviceList[ipp])
      UsbPrinters.plugIn(input("/dev/bus/usb/001/007"))
      assertEquals(true, it.call(module, "isAvailable", 1005.0).value)
    }
  }
}
