/*
 * Prints a one-page scale diagnostic through the Android print framework. onLayout keeps the print
 * attributes and declares one page. onWrite needs those stored attributes to size a
 * PrintedPdfDocument, draws the diagnostic on page 0 and writes the PDF to the given descriptor.
 * onFinish resets the stored attributes, so layout must run again before another write.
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

internal class ScaleDiagnosticDocumentAdapter(
  private val context: Context
) : PrintDocumentAdapter() {
  /**
   * Shared between onLayout, which sets it, and onWrite, which needs it; cleared by onFinish.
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
    val documentInfo = PrintDocumentInfo.Builder("pattern-mobile-scale-diagnostic.pdf")
      .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
      .setPageCount(1)
      .build()
    // Signals a content change whenever the attributes differ from the previous ones, including
    // the first layout with no old attributes.
    callback.onLayoutFinished(documentInfo, oldAttributes != newAttributes)
  }

  override fun onWrite(
    pageRanges: Array<PageRange>,
    destination: ParcelFileDescriptor,
    cancellationSignal: CancellationSignal,
    callback: WriteResultCallback
  ) {
    val layoutAttributes = attributes
    // Without stored attributes there is no page geometry, so the write fails instead of guessing
    // a size.
    if (layoutAttributes == null) {
      callback.onWriteFailed("Scale diagnostic layout is unavailable.")
      return
    }
    // If page 0 is outside the requested ranges, the descriptor is closed and no pages are
    // reported as written.
    if (!pageRequested(0, pageRanges)) {
      callback.onWriteFinished(emptyArray())
      destination.close()
      return
    }
    val document = PrintedPdfDocument(context, layoutAttributes)
    try {
      // The early return still passes through finally, which closes both the document and the
      // destination.
      if (cancellationSignal.isCanceled) {
        callback.onWriteCancelled()
        return
      }
      val page = document.startPage(0)
      drawScaleDiagnostic(page.canvas, document, layoutAttributes)
      document.finishPage(page)
      // The stream shares the destination descriptor, which is closed in finally.
      val stream = FileOutputStream(destination.fileDescriptor)
      document.writeTo(stream)
      stream.flush()
      // Page 0 is the only page, in line with the page count of one declared during layout.
      callback.onWriteFinished(arrayOf(PageRange(0, 0)))
    } catch (error: Exception) {
      callback.onWriteFailed(error.message ?: "Unable to write scale diagnostic.")
    } finally {
      document.close()
      destination.close()
    }
  }

  /**
   * Clearing the attributes means a write after finish fails until a new layout.
   */
  override fun onFinish() {
    attributes = null
  }
}
