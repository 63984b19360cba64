/*
 * Places one tile: its output page, grid row and column, and origin.
 */
package expo.modules.patternnativeprint

internal data class Tile(
  val pageIndex: Int,
  val row: Int,
  val column: Int,
  val originX: Float,
  val originY: Float
)
