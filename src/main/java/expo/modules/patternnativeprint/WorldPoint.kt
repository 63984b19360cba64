package expo.modules.patternnativeprint

/**
 * A point in world units, inches.
 */
internal data class WorldPoint(
  val x: Float,
  val y: Float,
)
