/*
 * Prints a one-page safe-margin scale diagnostic through the Android print framework. onLayout
 * stores the chosen attributes and reports a single page. onWrite reuses those attributes to build
 * a PrintedPdfDocument, draw the diagnostic and stream the PDF out. Layout must come before write,
 * and onFinish clears the shared attributes.
 */
package expo.modules.patternnativeprint

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

internal class SafeMarginScaleDiagnosticDocumentAdapter(
  private val context: Context
) : PrintDocumentAdapter() {
  /**
   * Set by onLayout and read by onWrite; null before the first layout and after onFinish.
   */
  private var attributes: PrintAttributes? = null

  override fun onLayout(
    oldAttributes: PrintAttributes?,
    newAttributes: PrintAttributes,
    cancellationSignal: CancellationSignal,
    callback: LayoutResultCallback,
    extras: Bundle?
  ) {
    if (cancellationSignal.isCanceled) {
      callback.onLayoutCancelled()
      return
    }
    attributes = newAttributes
    val documentInfo = PrintDocumentInfo.Builder("pattern-mobile-safe-margin-scale-diagnostic.pdf")
      .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
      .setPageCount(1)
      .build()
    // The second argument is true when the attributes changed, which includes the first layout
    // where oldAttributes is null, so the framework asks for a fresh write.
    callback.onLayoutFinished(documentInfo, oldAttributes != newAttributes)
  }

  override fun onWrite(
    pageRanges: Array<PageRange>,
    destination: ParcelFileDescriptor,
    cancellationSignal: CancellationSignal,
    callback: WriteResultCallback
  ) {
    val layoutAttributes = attributes
    // A write without a preceding layout has no page size to draw on, so it is reported as failed.
    if (layoutAttributes == null) {
      callback.onWriteFailed("Safe-margin diagnostic layout is unavailable.")
      return
    }
    // When pageRequested says page 0 is not wanted, nothing is written and an empty range set is
    // reported.
    if (!pageRequested(0, pageRanges)) {
      callback.onWriteFinished(emptyArray())
      destination.close()
      return
    }
    val document = PrintedPdfDocument(context, layoutAttributes)
    try {
      // Returning from here still runs finally, so the document and descriptor are closed on
      // cancellation too.
      if (cancellationSignal.isCanceled) {
        callback.onWriteCancelled()
        return
      }
      val page = document.startPage(0)
      drawSafeMarginScaleDiagnostic(page.canvas, document, layoutAttributes)
      document.finishPage(page)
      // The stream shares the destination descriptor, which is closed in finally.
      val stream = FileOutputStream(destination.fileDescriptor)
      document.writeTo(stream)
      stream.flush()
      // Reports page 0 as the only written page, which matches the single-page count given in
      // onLayout.
      callback.onWriteFinished(arrayOf(PageRange(0, 0)))
    } catch (error: Exception) {
      // Any failure while drawing or streaming ends as a write failure, with a fixed message used
      // when the exception has none.
      callback.onWriteFailed(error.message ?: "Unable to write safe-margin scale diagnostic.")
    } finally {
      document.close()
      destination.close()
    }
  }

  /**
   * Dropping the attributes makes any later onWrite fail until onLayout runs again.
   */
  override fun onFinish() {
    attributes = null
  }
}
