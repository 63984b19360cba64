/*
 * Unit tests for the pure helpers in PatternGeometry: entity parsing, tile counts, page-range
 * matching and merging, and Catmull-Rom sampling.
 */
package expo.modules.patternnativeprint

import android.print.PageRange
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatternGeometryTest {
  @Test
  fun parseDrawablesSkipsEmptyEntitiesAndNamesUnsupportedOnes() {
    val entities = JSONArray("""[{"type": "Line", "points": []}, {"type": "CatmullRom", "points": [{"x": 1, "y": 2.5}]}]""")
    // The empty Line is dropped and the single-point entity is kept, since only empty point lists
    // are skipped.
    assertEquals(listOf(Drawable("CatmullRom", listOf(WorldPoint(1f, 2.5f)))), parseDrawables(entities))
    val missing = runCatching { parseDrawables(JSONArray("""[{"type": "Line", "points": []}, {"type": "Arc"}]""")) }
    // The index counts skipped entities too, so the Arc is entity 1.
    assertEquals("Unsupported geometry: entity 1 (Arc) has no points.", (missing.exceptionOrNull() as IllegalArgumentException).message)
  }

  @Test
  fun tileCountCoversTheSizeWithAtLeastOneTile() {
    assertEquals(2, tileCount(15f, 7.5f))
    // 15.01 / 7.5 ≈ 2.0013 rounds up to 3, while 0 / 7.5 gives 0, which is raised to the minimum
    // of 1.
    assertEquals(3, tileCount(15.01f, 7.5f))
    assertEquals(1, tileCount(0f, 7.5f))
  }

  @Test
  fun pageRangesRequestAndCompact() {
    assertTrue(pageRequested(7, arrayOf(PageRange.ALL_PAGES)))
    assertTrue(pageRequested(3, arrayOf(PageRange(0, 0), PageRange(2, 3))))
    assertFalse(pageRequested(1, arrayOf(PageRange(0, 0), PageRange(2, 3))))
    assertEquals(listOf(PageRange(0, 2), PageRange(5, 5), PageRange(7, 8)), compactPageRanges(listOf(0, 1, 2, 5, 7, 8)))
    assertEquals(emptyList<PageRange>(), compactPageRanges(emptyList()))
  }

  @Test
  fun catmullRomPassesThroughEveryPoint() {
    val points = listOf(WorldPoint(0f, 0f), WorldPoint(1f, 2f), WorldPoint(3f, 1f), WorldPoint(4f, 4f))
    val curve = sampleCatmullRom(points, 10)
    // Three segments of 10 samples plus the appended last point give 31.
    assertEquals(31, curve.size)
    // At t = 0 the formula returns p1 exactly, so every tenth sample is an input point.
    assertEquals(points, listOf(0, 10, 20, 30).map(curve::get))
    assertEquals(points.take(2), sampleCatmullRom(points.take(2), 10))
  }
}
