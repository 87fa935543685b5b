/*
 * Checks single recording rules with Road: which GPS fixes count, when an automatic start resumes
 * the last trip, how long a parked car keeps a trip going, the activity and bluetooth conditions
 * for starting and stopping, and the JSON form of off-road intervals. Each test begins from
 * Road.setUp, with detection unregistered and the last manual stop an hour back, and ends with the
 * services stopped.
 */
package pl.solrerio.app

import android.bluetooth.BluetoothDevice
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules recording rests on: distance, resuming, idle limits, detection thresholds, off-road JSON. */
@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    @get:Rule val server = TestServer()
    private val road = Road(server)
    private val ctx get() = server.ctx

    @Before fun setUp() = road.setUp()
    @After fun tearDown() = road.tearDown()

    /**
     * The current recording, or null when there is none.
     */
    private val rec get() = TrackingService.recording.value

    @Test
    fun onlyAccurateNewerFixesAddPointsAndDistance() {
        TrackingService.start(ctx, "manual"); road.serve()
        road.drive(3)
        road.fix(53.0, 150f, System.currentTimeMillis() + 10_000)      // worse than 100 m
        road.fix(53.0, 5f, System.currentTimeMillis() - 60_000)         // older than the last fix
        road.drive(1)
        // 3 + 1 accepted fixes give 4 points and 3 gaps × 50 m = 150 m; the two rejected fixes add
        // neither points nor distance.
        assertEquals(4, rec!!.pointCount)
        assertEquals(150.0, rec!!.distanceM, 1.0)
    }

    @Test
    fun anAutomaticStartResumesARecentTripAManualOneDoesNot() {
        Detection.register(ctx)
        road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        val id = rec!!.id
        road.drive(12)
        // 11 minutes parked ends the automatic trip, and the next ENTER resumes it with the same
        // id, points and distance.
        road.parked(11 * 60_000L)
        road.until("koniec nagrywania") { !TrackingService.running }
        road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        // Distance is rounded to whole metres to compare with 11 × 50 = 550.
        assertEquals(Triple(id, 12, 550.0), Triple(rec!!.id, rec!!.pointCount, Math.round(rec!!.distanceM).toDouble()))
        TrackingService.stop(ctx); road.serve()
        road.until("koniec nagrywania") { !TrackingService.running }
        TrackingService.start(ctx, "manual"); road.serve()
        // A manual start always opens a new trip, with a new id and no points.
        assertTrue(rec!!.id != id && rec!!.pointCount == 0)
    }

    @Test
    fun aManualTripIgnoresTheExitAndStopsAfterFifteenMinutesParked() {
        Detection.register(ctx)
        TrackingService.start(ctx, "manual"); road.serve()
        road.drive(12)
        road.transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        // For a manual trip the exit plus 3 minutes parked changes nothing; only the 15 minute
        // limit stops it.
        road.parked(3 * 60_000L)
        assertTrue(TrackingService.running)
        road.parked(16 * 60_000L)
        road.until("koniec nagrywania") { !TrackingService.running }
        assertTrue(road.log().any { "Koniec nagrywania (postój 15 min)" in it })
    }

    @Test
    fun minuteReadingsNeedThreeQuartersAndWaitFiveMinutesAfterAManualStop() {
        Detection.register(ctx)
        // 4 minutes after a manual stop, neither a 90% reading nor a vehicle ENTER starts a trip.
        road.manualStopAgo(4 * 60_000L)
        road.reading(DetectedActivity.IN_VEHICLE, 90)
        road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        assertFalse(TrackingService.running)
        road.manualStopAgo(5 * 60_000L)
        // At 5 minutes the wait is over, but a 74% reading is still below the 75% needed to start.
        road.reading(DetectedActivity.IN_VEHICLE, 74)
        assertFalse(TrackingService.running)
        road.reading(DetectedActivity.IN_VEHICLE, 75)
        assertEquals("activity", rec?.trigger)
        // A walking reading at 80% sets exitPending, and a later vehicle reading clears it again.
        road.reading(DetectedActivity.WALKING, 80)
        assertTrue(TrackingService.exitPending)
        road.reading(DetectedActivity.IN_VEHICLE, 80)
        assertFalse(TrackingService.exitPending)
        // With autoActivity off and detection registered again, both a reading and a transition
        // deliver nothing, so their sum is 0.
        Prefs(ctx).autoActivity = false
        Detection.register(ctx)
        assertEquals(0, road.reading(DetectedActivity.IN_VEHICLE, 90) + road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER))
    }

    @Test
    fun bluetoothStartsOnlyForTheCarOrALinkedVehicle() {
        // A connect from an unknown MAC starts nothing.
        road.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "11:22:33:44:55:66")
        assertFalse(TrackingService.running)
        Prefs(ctx).carMac = "11:22:33:44:55:66"
        // autoBluetooth off blocks the start even for the car's own MAC.
        Prefs(ctx).autoBluetooth = false
        road.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "11:22:33:44:55:66")
        assertFalse(TrackingService.running)
        Prefs(ctx).autoBluetooth = true
        road.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "11:22:33:44:55:66")
        assertEquals("bluetooth", rec?.trigger)
        // A start from carMac carries no plate, unlike one from a linked vehicle.
        assertNull(rec?.plate)
    }

    @Test
    fun offRoadIntervalsSurviveTheirJson() {
        val list = listOf(longArrayOf(1, 2), longArrayOf(30, 40))
        // Intervals keep their values and order through toJson and fromJson.
        assertEquals(list.map { it.toList() }, OffroadIntervals.fromJson(OffroadIntervals.toJson(list)).map { it.toList() })
        // Both null and text that is not JSON read back as an empty list.
        assertTrue(OffroadIntervals.fromJson(null).isEmpty() && OffroadIntervals.fromJson("nie json").isEmpty())
    }
}
