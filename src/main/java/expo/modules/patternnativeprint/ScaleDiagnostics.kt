package expo.modules.patternnativeprint

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument

/**
 * Side of the calibration square in inches; ticks mark every inch along two edges.
 */
private const val CALIBRATION_INCHES = 5f

/**
 * The known-size figure shared by the scale diagnostics and the direct USB calibration print: a
 * 5-inch square with quarter-inch ticks every inch along its top and left edges.
 */
internal val calibrationDrawables: List<Drawable> = buildList {
  val side = CALIBRATION_INCHES
  add(Drawable("Polyline", listOf(WorldPoint(0f, 0f), WorldPoint(side, 0f), WorldPoint(side, side), WorldPoint(0f, side), WorldPoint(0f, 0f))))
  for (inch in 1 until CALIBRATION_INCHES.toInt()) {
    add(Drawable("Line", listOf(WorldPoint(inch.toFloat(), 0f), WorldPoint(inch.toFloat(), 0.25f))))
    add(Drawable("Line", listOf(WorldPoint(0f, inch.toFloat()), WorldPoint(0.25f, inch.toFloat()))))
  }
}

/**
 * Draws the calibration figure at 72 points per inch half an inch inside the page's content rect,
 * with a line naming its size, the media and the resolution.
 */
internal fun drawScaleDiagnostic(canvas: Canvas, document: PrintedPdfDocument, attributes: PrintAttributes) {
  val content = document.pageContentRect
  drawCalibrationFigure(canvas, 36f, 36f, diagnosticLabel(attributes, content.width(), content.height()))
}

/**
 * Outlines the usable area inside the 100-dot margin that pattern tiles use and draws the
 * calibration figure in its corner. Without a resolution the margin is zero.
 */
internal fun drawSafeMarginScaleDiagnostic(canvas: Canvas, document: PrintedPdfDocument, attributes: PrintAttributes) {
  val content = document.pageContentRect
  val resolution = attributes.resolution
  val marginX = if (resolution != null && resolution.horizontalDpi > 0) 7200f / resolution.horizontalDpi else 0f
  val marginY = if (resolution != null && resolution.verticalDpi > 0) 7200f / resolution.verticalDpi else 0f
  val usable = RectF(marginX, marginY, content.width() - marginX, content.height() - marginY)
  canvas.drawRect(usable.left, usable.top, usable.right, usable.bottom, strokePaint())
  val label = diagnosticLabel(attributes, content.width(), content.height()) +
    " Usable area inside a 100-dot margin: %.1f x %.1f pt.".format(usable.width(), usable.height())
  drawCalibrationFigure(canvas, usable.left, usable.top, label)
}

private fun strokePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
  color = Color.BLACK
  style = Paint.Style.STROKE
  strokeWidth = 1f
}

/**
 * The figure's top-left corner at ([left], [top]) in points, the label a line below it.
 */
private fun drawCalibrationFigure(canvas: Canvas, left: Float, top: Float, label: String) {
  val paint = strokePaint()
  for (drawable in calibrationDrawables) {
    for (index in 0 until drawable.points.size - 1) {
      val start = drawable.points[index]
      val end = drawable.points[index + 1]
      canvas.drawLine(left + start.x * 72f, top + start.y * 72f, left + end.x * 72f, top + end.y * 72f, paint)
    }
  }
  val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    textSize = 9f
  }
  canvas.drawText(label, left, top + CALIBRATION_INCHES * 72f + 18f, textPaint)
}

private fun diagnosticLabel(attributes: PrintAttributes, widthPt: Int, heightPt: Int): String {
  val resolution = attributes.resolution
  val dpi = if (resolution == null) "not reported" else "${resolution.horizontalDpi}x${resolution.verticalDpi} dpi"
  return "Square: 5 x 5 in (360 pt), ticks every 1 in." +
    " Media: ${attributes.mediaSize?.id ?: "not reported"}, content $widthPt x $heightPt pt." +
    " Resolution: $dpi."
}
