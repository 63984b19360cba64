/*
 * The pattern's extent in world units, as a min and max per axis.
 */
package expo.modules.patternnativeprint

internal data class PatternBounds(
  val minX: Float,
  val minY: Float,
  val maxX: Float,
  val maxY: Float,
)
