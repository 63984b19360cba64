package expo.modules.patternnativeprint

import android.print.PageRange
import org.json.JSONArray
import kotlin.math.ceil
import kotlin.math.max

/**
 * Reads the JS entities, each `{"type": ..., "points": [{"x": ..., "y": ...}]}`. An entity with no
 * points adds nothing; missing or non-numeric points throw IllegalArgumentException naming the
 * entity's type and index.
 */
internal fun parseDrawables(entities: JSONArray): List<Drawable> = buildList {
  for (index in 0 until entities.length()) {
    val entity = entities.getJSONObject(index)
    val type = entity.optString("type", "unknown")
    val points = entity.optJSONArray("points")
      ?: throw IllegalArgumentException("Unsupported geometry: entity $index ($type) has no points.")
    val worldPoints = (0 until points.length()).map { pointIndex ->
      val point = points.optJSONObject(pointIndex)
      val x = point?.opt("x")
      val y = point?.opt("y")
      if (x !is Number || y !is Number) {
        throw IllegalArgumentException("Unsupported geometry: entity $index ($type) has a non-numeric point.")
      }
      WorldPoint(x.toFloat(), y.toFloat())
    }
    if (worldPoints.isNotEmpty()) add(Drawable(type, worldPoints))
  }
}

/**
 * The points a drawable draws through: "CatmullRom" sampled as the PDF and USB paths draw it.
 */
internal fun drawnPoints(drawable: Drawable): List<WorldPoint> =
  if (drawable.type == "CatmullRom") sampleCatmullRom(drawable.points, 200) else drawable.points

/**
 * Smallest and largest coordinates of every drawn point, curves included as sampled.
 */
internal fun calculateBounds(drawables: List<Drawable>): PatternBounds {
  val points = drawables.flatMap(::drawnPoints)
  return PatternBounds(
    points.minOf { it.x },
    points.minOf { it.y },
    points.maxOf { it.x },
    points.maxOf { it.y },
  )
}

/**
 * How many tiles of [tileSize] cover [modelSize]; at least one.
 */
internal fun tileCount(modelSize: Float, tileSize: Float): Int =
  max(1, ceil(modelSize / tileSize).toInt())

/**
 * True when one of the ranges holds the page, or is [PageRange.ALL_PAGES].
 */
internal fun pageRequested(pageIndex: Int, pageRanges: Array<PageRange>): Boolean =
  pageRanges.any { it == PageRange.ALL_PAGES || pageIndex in it.start..it.end }

/**
 * Merges page indexes, in writing order, into ranges of consecutive pages: 0, 1, 2, 5 gives 0-2
 * and 5-5.
 */
internal fun compactPageRanges(pages: List<Int>): List<PageRange> {
  val ranges = mutableListOf<PageRange>()
  var start = -1
  var end = -1
  for (page in pages) {
    if (start >= 0 && page == end + 1) {
      end = page
      continue
    }
    if (start >= 0) ranges.add(PageRange(start, end))
    start = page
    end = page
  }
  if (start >= 0) ranges.add(PageRange(start, end))
  return ranges
}

/**
 * A uniform Catmull-Rom curve through every point, [samples] points for each segment, the end
 * segments using their end point twice. Fewer than three points come back as they are.
 */
internal fun sampleCatmullRom(points: List<WorldPoint>, samples: Int): List<WorldPoint> {
  if (points.size < 3) return points
  val curve = mutableListOf<WorldPoint>()
  for (segment in 0 until points.size - 1) {
    val p0 = points[max(segment - 1, 0)]
    val p1 = points[segment]
    val p2 = points[segment + 1]
    val p3 = points[minOf(segment + 2, points.size - 1)]
    for (step in 0 until samples) {
      val t = step.toFloat() / samples
      curve.add(WorldPoint(catmullRom(p0.x, p1.x, p2.x, p3.x, t), catmullRom(p0.y, p1.y, p2.y, p3.y, t)))
    }
  }
  curve.add(points.last())
  return curve
}

private fun catmullRom(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float {
  val t2 = t * t
  val t3 = t2 * t
  return 0.5f * (2f * p1 + (p2 - p0) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2 + (3f * p1 - p0 - 3f * p2 + p3) * t3)
}
