/*
 * Runs the PatternNativePrint system print path against a fake print spooler on letter paper and
 * reads back what each job wrote. The spooler records page counts, written ranges, the adapter and
 * the output file. In that file, pages appear as text commands such as line and rect, in points.
 * The tests cover tiled pattern output, error reporting, writing a subset of pages through the
 * adapter directly, and the two scale diagnostics.
 */
package expo.modules.patternnativeprint

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import host.JsSide
import host.ShadowPrintSpooler
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PatternNativePrintTest {
  private val module = "PatternNativePrint"

  /**
   * dpi sets the reported resolution; the 100-dot margin is 7200 / dpi points, which is 12 pt at
   * 600 dpi.
   */
  private fun js(dpi: Int = 600) = JsSide(JSONObject("""{"printer": {"media": "NA_LETTER", "dpi": $dpi}}"""))

  /** A 12 x 9 inch outline: at 600 dpi on letter, 2 columns of 8.17 in by 1 row of 10.67 in. */
  private val pattern = """{"jobName": "Sleeve", "entities": [{"type": "Line",
    "points": [{"x": 0, "y": 0}, {"x": 12, "y": 0}, {"x": 12, "y": 9}]}]}"""

  private fun lastJob() = ShadowPrintSpooler.jobs.last()

  @Test
  fun printsThePatternAsMirroredFullScaleTiles() {
    js().use { js ->
      assertEquals(null, js.call(module, "printPattern", pattern).code)
      val job = lastJob()
      assertEquals(2, job.pageCount)
      // Both pages are written, merged into a single range.
      assertArrayEquals(arrayOf(PageRange(0, 1)), job.written)
      // Page 0 holds the tile at the maximum corner: x = 12 lands 3.83 in left of the usable right edge.
      val pages = job.file.readText().split("page ")
      // The usable right edge is 612 − 12 = 600 pt and the bottom is 792 − 12 = 780 pt. Page 0's
      // tile starts 8.17 in from x = 0, so x = 12 sits at 600 − 3.83 × 72 = 324, x = 0 at 1188,
      // and y = 9 rises to 780 − 648 = 132.
      assertTrue(pages[1], pages[1].contains("line 1188.00,780.00 324.00,780.00\nline 324.00,780.00 324.00,132.00"))
      // Page 1 puts x = 0 on the right edge at 600, so x = 12 falls off the page at 600 − 864 =
      // −264 pt.
      assertTrue(pages[2], pages[2].contains("line 600.00,780.00 -264.00,780.00"))
    }
  }

  @Test
  fun printPatternErrors() {
    js().use { js ->
      assertTrue(js.call(module, "printPattern", "{\"jobName\": \"x\"}").message!!.contains("entities"))
      assertEquals("ERR_UNEXPECTED", js.call(module, "printPattern", "{").code)
      val empty = """{"entities": [{"type": "Line", "points": []}]}"""
      // The only entity has no points, so parsing yields nothing printable.
      assertEquals("The selected pattern group contains no printable geometry.", js.call(module, "printPattern", empty).message)
    }
    js(dpi = 0).use { js ->
      js.call(module, "printPattern", pattern)
      // A zero-dpi resolution is recorded as the job's failure rather than returned as a rejected
      // call.
      assertEquals("The selected print service did not provide a valid printer resolution.", lastJob().failure)
    }
  }

  @Test
  fun writesOnlyTheRequestedPages() {
    js().use { js ->
      js.call(module, "printPattern", pattern.replace("\"y\": 9", "\"y\": 20"))
      val adapter = lastJob().adapter
      val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setResolution(PrintAttributes.Resolution("r", "600", 600, 600)).build()
      var pageCount = 0
      // Layout is driven on the adapter directly with no-margin letter at 600 dpi, so a chosen
      // subset of pages can then be requested.
      adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
        override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
          pageCount = info.pageCount
        }
      }, null)
      assertEquals(4, pageCount)
      val file = File.createTempFile("pages", ".txt")
      var written: Array<PageRange>? = null
      adapter.onWrite(arrayOf(PageRange(0, 0), PageRange(2, 3)), ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY),
        CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
          override fun onWriteFinished(pages: Array<PageRange>) {
            written = pages
          }
        })
      // The callback reports back the requested ranges, and only pages 0, 2 and 3 appear in the
      // file.
      assertArrayEquals(arrayOf(PageRange(0, 0), PageRange(2, 3)), written)
      assertEquals(listOf("0", "2", "3"), Regex("page (\\d+):").findAll(file.readText()).map { it.groupValues[1] }.toList())
    }
  }

  @Test
  fun printsTheScaleDiagnostic() {
    js().use { js ->
      js.call(module, "printScaleDiagnostic")
      assertEquals(1, lastJob().pageCount)
      val page = lastJob().file.readText()
      // The figure sits 36 pt in and spans 5 × 72 = 360 pt, so the top edge runs to 396.
      assertTrue(page, page.contains("line 36.00,36.00 396.00,36.00"))
      assertTrue(page, page.contains("Square: 5 x 5 in (360 pt), ticks every 1 in. Media: NA_LETTER, content 612 x 792 pt. Resolution: 600x600 dpi."))
    }
  }

  @Test
  fun printsTheSafeMarginScaleDiagnostic() {
    js(dpi = 300).use { js ->
      js.call(module, "printSafeMarginScaleDiagnostic")
      assertEquals(1, lastJob().pageCount)
      val page = lastJob().file.readText()
      // At 300 dpi the margin is 7200 / 300 = 24 pt, so the rect runs from 24 to 612 − 24 and 792
      // − 24, which is 564 × 744 pt, and the figure starts at its corner.
      assertTrue(page, page.contains("rect 24.00,24.00 588.00,768.00"))
      assertTrue(page, page.contains("line 24.00,24.00 384.00,24.00"))
      assertTrue(page, page.contains("Usable area inside a 100-dot margin: 564.0 x 744.0 pt."))
    }
  }
}
