package pl.solrerio.app

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the places jobs rest on: geofence and ring cover, PUWG 1992 coordinates, the colour of a place. */
@RunWith(RobolectricTestRunner::class)
class PlaceRulesTest {
    // about 130 m × 110 m, points [lon, lat]
    private val ring = listOf(doubleArrayOf(16.199, 54.0995), doubleArrayOf(16.201, 54.0995),
        doubleArrayOf(16.201, 54.1005), doubleArrayOf(16.199, 54.1005))
    private fun place(area: List<DoubleArray>? = null, margin: Int = 0, zone: List<DoubleArray>? = null) =
        UserPlace(1, "P", "farm", 54.1, 16.2, 100, 0, null, area = area, marginM = margin, zone = zone)

    @Test
    fun ringCoverAndGeofence() {
        assertTrue(ringCovers(ring, 54.1, 16.2, 0))
        // 0.0003° of latitude north of the edge ≈ 33 m
        assertFalse(ringCovers(ring, 54.1008, 16.2, 20))
        assertTrue(ringCovers(ring, 54.1008, 16.2, 40))
        // without an outline the radius counts, with one the outline and its margin
        assertTrue(covers(place(), 54.1008, 16.2))
        assertFalse(covers(place(ring), 54.1008, 16.2))
        assertTrue(covers(place(ring, margin = 40), 54.1008, 16.2))
        assertTrue(covers(place(ring, zone = listOf(doubleArrayOf(16.19, 54.1), doubleArrayOf(16.21, 54.1), doubleArrayOf(16.2, 54.11))), 54.1050, 16.2))
        // the 5 × 5 m square around a point is a square, its ring covers the point
        val sq = squareRing(54.1, 16.2)
        assertTrue(ringCovers(sq, 54.1, 16.2, 0))
        assertFalse(ringCovers(sq, 54.10005, 16.2, 0))
    }

    @Test
    fun wgs84ToPuwg1992() {
        val (e, n) = OfflineMaps.puwg(52.2297, 21.0122)
        assertEquals(637382.2, e, 1.0)
        assertEquals(486757.2, n, 1.0)
        assertEquals("E 500000,0 · N 459309,2", fmtP1992(52.0, 19.0))
        assertEquals("52.22970, 21.01220", fmtCoords(52.2297, 21.0122))
    }

    @Test
    fun placeColourOwnThenKindDefault() {
        assertEquals(Color(0xFF123456), placeColor(place().copy(color = "#123456")))
        assertEquals(hexColor(KIND_DEFAULT_COLORS["farm"]), placeColor(place()))
        assertEquals(Color(0xFF7B61FF), placeColor(place().copy(kind = "inny")))
        assertEquals(Color(0xFF7B61FF), hexColor("zielony"))
    }
}
