/*
 * Checks the PatternNativePrint direct USB calls end to end. The calibration figure and a parsed
 * pattern are encoded as HP-GL/2, and the bytes the fake printer last received are read back as
 * ASCII text. Each print runs both with permission already granted and with permission granted
 * through the dialog. The error tests cover a denied dialog, a device without a printer-class
 * interface and bad pattern JSON.
 */
package expo.modules.patternnativeprint

import host.JsSide
import host.UsbPrinters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectUsbPrintTest {
  private val module = "PatternNativePrint"
  private val printer = "/dev/bus/usb/001/002"

  /** One printer (or only a keyboard), and the permission dialog's answer. */
  private fun js(dialog: String = "allow", permission: Boolean = true, printerClass: Int = 7) = JsSide(JSONObject("""{
    "permissionDialog": "$dialog", "usbDevices": [{"name": "$printer", "vendorId": 1008, "productId": 17,
    "permission": $permission, "interfaces": [{"class": $printerClass}]}]}"""))

  /**
   * ASCII uses one byte per character, so the string length equals the byte count the call
   * reports.
   */
  private fun job() = String(UsbPrinters.lastJob(printer).readBytes(), Charsets.US_ASCII)

  @Test
  fun printsTheCalibrationFigure() {
    for (permission in listOf(true, false)) {
      js(permission = permission).use {
        val size = (it.call(module, "directUsbCalibrationPrint").value as Map<*, *>)["bytesTransferred"]
        val job = job()
        assertEquals(job.length, size)
        assertTrue(job, job.startsWith("\u001b%-12345X@PJL JOB NAME=\"calibration\"\r\n@PJL ENTER LANGUAGE=PCL\r\n\u001bE\u001b%0B"))
        // Calibration inches times 1016: the 5 in square runs to 5080, and the first tick at x = 1
        // in runs from 0 to 0.25 in, which is 254 units.
        assertTrue(job, job.contains("PU0,0;PD5080,0,5080,5080,0,5080,0,0;PU1016,0;PD1016,254;"))
        assertTrue(job, job.endsWith("\u001b%0A\u001bE\u001b%-12345X@PJL EOJ NAME=\"calibration\"\r\n\u001b%-12345X"))
      }
    }
  }

  @Test
  fun calibrationErrors() {
    js("deny", permission = false).use { assertEquals("USB_PERMISSION_DENIED", it.call(module, "directUsbCalibrationPrint").code) }
    // Interface class 3 leaves findUsbPrinter with no printer-class interface, so no device is
    // chosen.
    js(printerClass = 3).use { assertEquals("USB_NO_PRINTER", it.call(module, "directUsbCalibrationPrint").code) }
  }

  @Test
  fun printsThePatternInPlotterUnits() {
    val pattern = """{"group": "sleeve", "entities": [{"type": "Line", "points": [{"x": 1, "y": 1}, {"x": 3, "y": 2}]},
      {"type": "CatmullRom", "points": [{"x": 1, "y": 1}, {"x": 2, "y": 3}, {"x": 3, "y": 2}]}]}"""
    // The minimum corner of the bounds is (1, 1), so the line from (1,1) to (3,2) becomes 0,0 to
    // 2032,1016, and the curve also starts at 0,0.
    for (permission in listOf(true, false)) {
      js(permission = permission).use {
        assertEquals(null, it.call(module, "directUsbPatternPrint", pattern).code)
        val job = job()
        assertTrue(job, job.startsWith("\u001b%-12345X@PJL JOB NAME=\"sleeve\""))
        assertTrue(job, job.contains("SP1;PU0,0;PD2032,1016;PU0,0;PD"))
        val curve = job.substringAfter("PD2032,1016;PU0,0;PD").substringBefore(";").split(",").chunked(2)
        // Three curve points sample to 2 × 200 + 1 = 401 points; PU takes the first, which leaves
        // 400 pairs after PD.
        assertEquals(400, curve.size)
        // Sample 200 overall is t = 0 of the second segment, exactly the middle point (2, 3),
        // which gives 1016, 2032.
        assertEquals(listOf("1016", "2032"), curve[199])
        assertEquals(listOf("2032", "1016"), curve.last())
      }
    }
    js().use {
      it.call(module, "directUsbPatternPrint", """{"entities": [{"type": "Line", "points": [{"x": 0, "y": 0}, {"x": 1, "y": 0}]}]}""")
      // Without a group, the job name falls back to pattern.
      assertTrue(job().startsWith("\u001b%-12345X@PJL JOB NAME=\"pattern\""))
    }
  }

  @Test
  fun patternErrors() {
    js().use {
      assertEquals("USB_INVALID_PATTERN", it.call(module, "directUsbPatternPrint", "{").code)
      // The x value is a string, so parseDrawables throws, and its message reaches JS with the
      // entity's index and type.
      val unsupported = it.call(module, "directUsbPatternPrint", """{"entities": [{"type": "Arc", "points": [{"x": "a", "y": 1}]}]}""")
      assertEquals("USB_UNSUPPORTED_GEOMETRY", unsupported.code)
      assertEquals("Unsupported geometry: entity 0 (Arc) has a non-numeric point.", unsupported.message)
      assertEquals("USB_EMPTY_PATTERN", it.call(module, "directUsbPatternPrint", """{"entities": []}""").code)
    }
    val line = """{"entities": [{"type": "Line", "points": [{"x": 0, "y": 0}, {"x": 1, "y": 0}]}]}"""
    js("deny", permission = false).use { assertEquals("USB_PERMISSION_DENIED", it.call(module, "directUsbPatternPrint", line).code) }
    js(printerClass = 3).use { assertEquals("USB_NO_PRINTER", it.call(module, "directUsbPatternPrint", line).code) }
  }
}
