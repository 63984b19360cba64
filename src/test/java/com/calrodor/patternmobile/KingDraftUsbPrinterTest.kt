/*
 * Drives the KingDraftUsbPrinter module through JsSide against a fake printer and keyboard. It
 * covers listing and discovery counts, the permission dialog and its timeout, IEEE 1284 device ID
 * reads, chunked raw and PCL printing, busy refusals and invalidation. The js helper sets the
 * dialog answer and whether the printer starts with permission. The answer "none" leaves the
 * dialog unanswered, so a request stays pending. Time-dependent checks advance the main looper's
 * clock with idleFor instead of waiting.
 */
package com.calrodor.patternmobile

import android.os.Looper
import android.util.Base64
import host.JsSide
import host.UsbPrinters
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class KingDraftUsbPrinterTest {
  private val module = "KingDraftUsbPrinter"

  /** A printer (1002) and a keyboard (1003), which is no printer. */
  private fun js(dialog: String = "allow", permission: Boolean = false) = JsSide(JSONObject("""{"permissionDialog": "$dialog",
    "usbDevices": [{"name": "/dev/bus/usb/001/002", "vendorId": 1008, "productId": 17, "permission": $permission,
      "deviceIdString": "MFG:Acme;MDL:LP 1;", "interfaces": [{"class": 7}]},
    {"name": "/dev/bus/usb/001/003", "vendorId": 1, "productId": 2, "interfaces": [{"class": 3, "endpoints": ["bulk-in"]}]}]}"""))

  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test
  fun listsOnlyPrintersWithTheirPermission() {
    js().use {
      // The keyboard is left out, and hasPermission is false because js() defaults permission to
      // false.
      val printers = it.call(module, "listPrinters").value as List<*>
      assertEquals("[{deviceId=1002, vendorId=1008, productId=17, deviceName=/dev/bus/usb/001/002, interfaceId=0, " +
        "interfaceProtocol=2, endpointAddress=1, hasPermission=false}]", printers.toString())
    }
  }

  @Test
  fun discoveryDiagnosticCountsEveryDevice() {
    js().use {
      val diagnostic = it.call(module, "getDiscoveryDiagnostic").value as Map<*, *>
      // Both devices count toward the Android total, but only the printer is printer class and
      // printable.
      assertEquals(listOf(2, 1, 1), listOf("androidUsbDeviceCount", "printerClassDeviceCount", "kingDraftPrintableDeviceCount").map(diagnostic::get))
      val keyboard = (diagnostic["devices"] as List<*>)[1] as Map<*, *>
      assertEquals(listOf(1003, false, false), listOf("deviceId", "printerClassPresent", "bulkOutPresent").map(keyboard::get))
    }
  }

  @Test
  fun permissionFollowsTheDialog() {
    js("allow").use { assertEquals(true, it.call(module, "requestPermission", 1002.0).value) }
    js("deny").use { assertEquals(false, it.call(module, "requestPermission", 1002.0).value) }
    // With permission already granted, the request resolves true even though the dialog gives no
    // answer.
    js("none", permission = true).use { assertEquals(true, it.call(module, "requestPermission", 1002.0).value) }
  }

  @Test
  fun permissionErrors() {
    js("none").use {
      val pending = it.start(module, "requestPermission", 1002.0)
      assertEquals("E_USB_PERMISSION_BUSY", it.call(module, "requestPermission", 1002.0).code)
      // At 59 s the first request is still unsettled and two more seconds pass the limit, so the
      // timeout falls after 59 s and no later than 61 s.
      idleFor(59)
      assertFalse(pending.settled)
      idleFor(2)
      assertEquals("USB permission request timed out.", pending.message)
      // An unknown ID and the keyboard, which has no printer-class bulk OUT interface, fail with
      // different codes and messages.
      assertEquals("E_USB_PERMISSION", it.call(module, "requestPermission", 9999.0).code)
      assertEquals("Device has no supported printer-class bulk OUT interface.", it.call(module, "requestPermission", 1003.0).message)
    }
  }

  @Test
  fun readsTheIeee1284DeviceIdOnlyWithPermission() {
    js(permission = true).use { assertEquals("MFG:Acme;MDL:LP 1;", it.call(module, "getDeviceId", 1002.0).value) }
    // The printer is interface 1, behind a keyboard's interface 0.
    JsSide(JSONObject("""{"usbDevices": [{"name": "/dev/bus/usb/001/004", "vendorId": 1008, "productId": 18, "permission": true,
      "deviceIdString": "MFG:Acme;MDL:LP 2;", "interfaces": [{"class": 3, "endpoints": ["bulk-in"]}, {"class": 7}]}]}""")).use {
      assertEquals("MFG:Acme;MDL:LP 2;", it.call(module, "getDeviceId", 1004.0).value)
    }
    js().use {
      assertEquals("USB permission is required before reading printer capabilities.", it.call(module, "getDeviceId", 1002.0).message)
    }
  }

  @Test
  fun printsPclAndRawPayloadsInChunks() {
    js(permission = true).use {
      for (method in listOf("printPcl", "printRaw")) {
        // At 16 KiB a chunk, 40,000 bytes take three transfers of 16,384, 16,384 and 7,232 bytes,
        // so the reassembled job checks the chunk boundaries.
        val payload = Random.nextBytes(40_000)
        val result = it.call(module, method, 1002.0, Base64.encodeToString(payload, Base64.NO_WRAP))
        assertEquals(mapOf("bytesTransferred" to 40_000), result.value)
        // lastJob gives the bytes the fake printer received last, compared whole against the
        // payload.
        assertArrayEquals(payload, UsbPrinters.lastJob("/dev/bus/usb/001/002").readBytes())
      }
    }
  }

  @Test
  fun printErrors() {
    js(permission = true).use {
      assertEquals("E_USB_TRANSMISSION", it.call(module, "printRaw", 1002.0, "").code)
      // A fractional ID is invalid; the message carries a byte-count suffix, which is cut off
      // here.
      assertEquals("Invalid USB device ID.", it.call(module, "printRaw", 1002.5, "AAAA").message?.substringBefore(" Bytes"))
      // Four million zero bytes are started unawaited, so the next call overlaps the running job.
      val first = it.start(module, "printRaw", 1002.0, Base64.encodeToString(ByteArray(4_000_000), Base64.NO_WRAP))
      // The busy refusal crosses methods: a printPcl call is refused while a printRaw job runs.
      assertEquals("E_USB_BUSY", it.call(module, "printPcl", 1002.0, "AAAA").code)
      assertEquals(mapOf("bytesTransferred" to 4_000_000), it.await(first).value)
    }
  }

  @Test
  fun invalidateRejectsThePendingRequestAndLaterCalls() {
    // No use block, because the test closes the side itself and then keeps calling through it.
    val js = js("none")
    val pending = js.start(module, "requestPermission", 1002.0)
    idleFor(1)
    js.close()
    idleFor(1)
    // Closing rejects the pending permission request, and a call made after close is refused with
    // a different message.
    assertEquals("Printer module was invalidated.", pending.message)
    assertEquals("Printer module has been invalidated.", js.call(module, "listPrinters").message)
  }
}
