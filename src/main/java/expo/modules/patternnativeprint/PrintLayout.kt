/*
 * Carries one computed print layout: the print attributes, usable area, printer DPI, tile size in
 * inches and the row-by-column grid of tiles.
 */
package expo.modules.patternnativeprint

import android.graphics.RectF
import android.print.PrintAttributes

internal data class PrintLayout(
  val attributes: PrintAttributes,
  val usableRect: RectF,
  val horizontalDpi: Int,
  val verticalDpi: Int,
  val tileWidthInches: Float,
  val tileHeightInches: Float,
  val rows: Int,
  val columns: Int,
  val tiles: List<Tile>
)
