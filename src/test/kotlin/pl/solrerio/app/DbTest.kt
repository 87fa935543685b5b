/*
 * Exercises the local trip database, with a new instance for each test. The record helper opens a
 * session and adds points one second apart, each after the first a fixed distance on. Each test
 * then finishes, claims or recovers sessions and checks their status, point counts and stored
 * points. finishSession and recoverStale decide whether a trip is kept, so every test records its
 * sessions before calling them.
 */
package pl.solrerio.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider

/** The local database: trips, points, events, the minimum-trip rule and recovery after a killed process. */
@RunWith(RobolectricTestRunner::class)
class DbTest {
    /**
     * Built per test instance, so sessions from one test never reach another.
     */
    private val db = freshDb(ApplicationProvider.getApplicationContext<Application>())

    private fun record(id: String, points: Int, stepM: Double, at: Long = 1_000_000L) {
        db.createSession(id, at, "bluetooth", category = "private")
        // The first point carries 0.0 as its step and every later one stepM, so a trip covers
        // (points − 1) × stepM: 10 points at 40 m give 360 m.
        repeat(points) { db.addPoint(id, at + it * 1000L, 52.0, 21.0, null, null, if (it == 0) 0.0 else stepM) }
    }

    @Test
    fun keepsTripsPointsAndEvents() {
        record("a", 10, 40.0)
        assertTrue(db.finishSession("a", 99_000_000L))
        val s = db.session("a")!!
        assertEquals(listOf("pending", "bluetooth", "private"), listOf(s.status, s.trigger, s.category))
        assertEquals(10, s.pointCount)
        // endedAt is the last point's time, not the time passed to finishSession: 1_000_000 + 9 ×
        // 1000 = 1_009_000.
        assertEquals(1_009_000L, s.endedAt)
        assertEquals(listOf("a"), db.pendingSessionIds())
        var n = 0
        db.forEachPoint("a") { _, _, _, acc -> n++; assertNull(acc) }
        assertEquals(10, n)
        db.addEvent(5L, "x")
        assertEquals(listOf(5L to "x"), db.eventsSince(5L))
    }

    @Test
    fun dropsTripsUnderTheMinimumPointsOrDistance() {
        record("few", 9, 100.0)
        assertFalse(db.finishSession("few", 2_000_000L))
        // 20 points pass the point count that 9 fail, but 19 steps of 299.9/19 add up to only
        // 299.9 m, so the distance alone drops this trip.
        record("short", 20, 299.9 / 19)
        assertFalse(db.finishSession("short", 2_000_000L))
        assertNull(db.session("few"))
        assertNull(db.session("short"))
        var left = 0
        // A dropped trip also loses its points.
        db.forEachPoint("short") { _, _, _, _ -> left++ }
        assertEquals(0, left)
    }

    @Test
    fun recoversTripsLeftOpenByAKilledProcess() {
        record("old", 12, 50.0)
        record("tiny", 3, 50.0)
        // Started after processStart, so recoverStale leaves it recording.
        record("now", 12, 50.0, at = 5_000_000L)
        record("sending", 12, 50.0)
        db.finishSession("sending", 2_000_000L)
        // Claiming moves the finished trip out of pending; recoverStale is expected to bring it
        // back.
        assertTrue(db.claimForUpload("sending"))
        // Sessions older than processStart count as left by a killed process: old is finished as
        // pending, and tiny, with 3 points, is dropped like any short trip.
        db.recoverStale(processStart = 4_000_000L)
        assertEquals("pending", db.session("old")!!.status)
        assertNull(db.session("tiny"))
        assertEquals("recording", db.session("now")!!.status)
        assertEquals("pending", db.session("sending")!!.status)
    }
}
