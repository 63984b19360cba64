/*
 * Prints a pattern at full scale as a grid of tiles, one PDF page per tile. onLayout reads the
 * printer resolution, insets the content area by 100 dots, and cuts the bounds into tiles sized to
 * that area. It stores the result in layout, which onWrite needs before it can draw the requested
 * pages. One world unit prints as 72 points (one inch), with both axes mirrored.
 */
package expo.modules.patternnativeprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream
import kotlin.math.max

internal class PatternPrintDocumentAdapter(
  private val context: Context,
  private val drawables: List<Drawable>,
) : PrintDocumentAdapter() {

  private val bounds = calculateBounds(drawables)
  private var layout: PrintLayout? = null

  override fun onLayout(
    oldAttributes: PrintAttributes?,
    newAttributes: PrintAttributes,
    cancellationSignal: CancellationSignal,
    callback: LayoutResultCallback,
    extras: Bundle?,
  ) {
    if (cancellationSignal.isCanceled) {
      callback.onLayoutCancelled()
      return
    }
    layout = null

    val resolution = newAttributes.resolution
    if (resolution == null || resolution.horizontalDpi <= 0 || resolution.verticalDpi <= 0) {
      callback.onLayoutFailed("The selected print service did not provide a valid printer resolution.")
      return
    }

    val document = PrintedPdfDocument(context, newAttributes)
    val contentRect = document.pageContentRect
    // A margin of 100 printer dots, expressed in points.
    val horizontalMarginPt = 7200f / resolution.horizontalDpi
    val verticalMarginPt = 7200f / resolution.verticalDpi
    // At 600 dpi the margin is 12 pt per side, so a content area 540 pt wide leaves 516 pt usable.
    val usableRect = RectF(
      horizontalMarginPt,
      verticalMarginPt,
      contentRect.width() - horizontalMarginPt,
      contentRect.height() - verticalMarginPt,
    )
    if (usableRect.width() <= 0f || usableRect.height() <= 0f) {
      document.close()
      callback.onLayoutFailed("The selected printer content area is too small for the desktop-equivalent margin.")
      return
    }

    // Points ÷ 72 gives the world units one page holds, so 516 pt gives a tileWidth of about 7.17.
    val tileWidth = usableRect.width() / 72f
    val tileHeight = usableRect.height() / 72f
    val modelWidth = bounds.maxX - bounds.minX
    val modelHeight = bounds.maxY - bounds.minY
    val columns = tileCount(modelWidth, tileWidth)
    val rows = tileCount(modelHeight, tileHeight)
    val preparedTiles = buildList {
      // Rows and columns run in reverse, so the first page holds the tile at the pattern's maximum corner.
      for (row in 0 until rows) {
        for (visualColumn in 0 until columns) {
          // pageIndex counts row-major from 0 while origins count down. With 2 rows and 3 columns,
          // page 0 has origin (minX + 2·tileWidth, minY + tileHeight), and page 5 has origin
          // (minX, minY).
          add(
            Tile(
              row * columns + visualColumn,
              row,
              visualColumn,
              bounds.minX + (columns - 1 - visualColumn) * tileWidth,
              bounds.minY + (rows - 1 - row) * tileHeight,
            ),
          )
        }
      }
    }
    // This document was only needed for pageContentRect; onWrite opens a new one from the stored
    // attributes.
    document.close()

    layout = PrintLayout(
      newAttributes,
      usableRect,
      resolution.horizontalDpi,
      resolution.verticalDpi,
      tileWidth,
      tileHeight,
      rows,
      columns,
      preparedTiles,
    )

    val info = PrintDocumentInfo.Builder("pattern-mobile-print-job.pdf")
      .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
      .setPageCount(preparedTiles.size)
      .build()
    callback.onLayoutFinished(info, oldAttributes != newAttributes)
  }

  override fun onWrite(
    pageRanges: Array<PageRange>,
    destination: ParcelFileDescriptor,
    cancellationSignal: CancellationSignal,
    callback: WriteResultCallback,
  ) {
    // A failed layout, or onFinish, leaves layout null, so the write fails instead of drawing.
    val preparedLayout = layout ?: run {
      callback.onWriteFailed("Print layout is unavailable.")
      return
    }
    val writtenPages = mutableListOf<Int>()
    val document = PrintedPdfDocument(context, preparedLayout.attributes)

    try {
      for (tile in preparedLayout.tiles) {
        // Skipped tiles keep their indices, so the written pages have the same numbers as in the
        // layout.
        if (!pageRequested(tile.pageIndex, pageRanges)) continue
        if (cancellationSignal.isCanceled) {
          callback.onWriteCancelled()
          return
        }
        val page = document.startPage(tile.pageIndex)
        renderTile(
          page.canvas,
          preparedLayout,
          tile,
        )
        document.finishPage(page)
        writtenPages.add(tile.pageIndex)
      }

      FileOutputStream(destination.fileDescriptor).let { output ->
        document.writeTo(output)
        output.flush()
      }
      callback.onWriteFinished(compactPageRanges(writtenPages).toTypedArray())
    } catch (error: Exception) {
      callback.onWriteFailed(error.message ?: "Unable to write the pattern print job.")
    } finally {
      document.close()
      destination.close()
    }
  }

  override fun onFinish() {
    layout = null
  }

  private fun renderTile(
    canvas: Canvas,
    layout: PrintLayout,
    tile: Tile,
  ) {
    // At 600 dpi the stroke is 216 / 600 = 0.36 pt. Using the larger dpi keeps the line at no more
    // than three dots on either axis.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      style = Paint.Style.STROKE
      // Three printer dots wide, expressed in points.
      strokeWidth = 216f / max(layout.horizontalDpi, layout.verticalDpi)
    }
    canvas.save()
    // Every segment of every drawable is drawn on each page, so the clip is what limits a page to
    // its own tile inside the margins.
    canvas.clipRect(layout.usableRect)
    for (drawable in drawables) {
      val points = drawnPoints(drawable)
      // A drawable with fewer than two drawn points gives an empty range and draws nothing.
      for (index in 0 until points.size - 1) {
        val start = points[index]
        val end = points[index + 1]
        canvas.drawLine(
          mapX(layout, tile, start.x),
          mapY(layout, tile, start.y),
          mapX(layout, tile, end.x),
          mapY(layout, tile, end.y),
          paint,
        )
      }
    }
    canvas.restore()
  }

  // Both axes are mirrored: the tile origin maps to the bottom-right corner of the usable area,
  // and each world unit spans 72 points.
  private fun mapX(layout: PrintLayout, tile: Tile, x: Float): Float =
    layout.usableRect.right - (x - tile.originX) * 72f

  /**
   * With a bottom edge of 528 and a tile originY of 3, y = 4 maps to 528 − 72 = 456, which is one
   * inch above the bottom edge.
   */
  private fun mapY(layout: PrintLayout, tile: Tile, y: Float): Float =
    layout.usableRect.bottom - (y - tile.originY) * 72f
}
