/*
 * Pairs a type label with the world-space points it lists.
 */
package expo.modules.patternnativeprint

internal data class Drawable(
  val type: String,
  val points: List<WorldPoint>,
)
