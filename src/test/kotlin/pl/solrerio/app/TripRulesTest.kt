package pl.solrerio.app

import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the trip jobs rest on: the speed series, the ruler and the swipe threshold. */
@RunWith(RobolectricTestRunner::class)
class TripRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** [n] points [stepS] seconds and [stepM] metres apart (northwards). */
    private fun line(n: Int, stepS: Double, stepM: Double) = List(n) { TrackPt(it * stepS, 52.0 + it * stepM / 111_194.93, 21.0) }

    @Test
    fun speedSeriesUsesTenSecondWindowsSkipsGapsCapsAndThins() {
        assertTrue(speedSeries(line(2, 5.0, 50.0)).isEmpty())
        // 50 m every 5 s is 36 km/h, one point per track point after the first, time in ms.
        val s = speedSeries(line(10, 5.0, 50.0))
        assertEquals(9, s.size)
        assertEquals(5_000L, s.first().tMs)
        s.forEach { assertEquals(36.0, it.kmh, 0.1) }
        // Over a 2 min gap the windows are longer than 60 s and give no point until 10 s have passed.
        val gap = line(5, 5.0, 50.0) + line(5, 5.0, 50.0).map { it.copy(t = it.t + 140.0, lat = it.lat + 0.01) }
        assertEquals(listOf(5_000L, 10_000L, 15_000L, 20_000L, 150_000L, 155_000L, 160_000L), speedSeries(gap).map { it.tMs })
        // 1 km in 5 s is capped at 250 km/h.
        assertEquals(250.0, speedSeries(line(4, 5.0, 1000.0)).last().kmh, 0.0)
        // 1000 points are thinned with step 2 to 500; 799 are all kept.
        assertEquals(500, speedSeries(line(1001, 5.0, 50.0)).size)
        assertEquals(799, speedSeries(line(800, 5.0, 50.0)).size)
    }

    @Test
    fun rulerConvertsTimeAndDistanceBothWaysWithinTheTrack() {
        val r = TrackRuler(line(3, 100.0, 100.0).let { listOf(it[0], it[1], it[2].copy(lat = it[1].lat + 200 / 111_194.93)) })
        assertTrue(r.ok)
        assertEquals(50.0, r.distAt(50_000)!!, 0.1)
        assertEquals(200.0, r.distAt(150_000)!!, 0.1)
        assertEquals(150_000.0, r.timeAt(200.0)!!.toDouble(), 10.0)
        // Outside the track the ends hold.
        assertEquals(0.0, r.distAt(-1)!!, 0.0)
        assertEquals(300.0, r.distAt(Long.MAX_VALUE)!!, 0.1)
        assertEquals(200_000L, r.timeAt(5_000.0))
        val one = TrackRuler(line(1, 1.0, 1.0))
        assertFalse(one.ok)
        assertNull(one.distAt(0))
    }

    @Test
    fun aSwipeCountsOnlyPastFortyPercentAndItsDirectionPicksTheAction() {
        val row = TripRow("s1", "gps", 0, null, 1000.0, 60, 60.0, null, "Farma", "", false, true)
        var deleted = 0
        var archived = 0
        show {
            SwipeTrip(row, Color.Blue, false, emptyList(), { deleted++ }, { archived++ }, Modifier, {}, false,
                SwipeTripContent(row, mutableStateMapOf()) {}, {}, {})
        }
        compose.onNodeWithText("Farma").performTouchInput { swipeLeft(right - 1f, right - width * 0.3f) }
        compose.waitForIdle()
        assertEquals(0, deleted)
        compose.onNodeWithText("Farma").performTouchInput { swipeLeft() }
        compose.waitUntil(3_000) { deleted == 1 }
        compose.onNodeWithText("Farma").performTouchInput { swipeRight() }
        compose.waitUntil(3_000) { archived == 1 }
        assertEquals(1, deleted)
    }
}

/** Shows [content] in an activity of its own, composed as the app's activity composes (on the main thread). */
private fun show(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent(content = content) }
