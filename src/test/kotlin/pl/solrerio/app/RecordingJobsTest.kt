/*
 * Holds Road, a helper that plays the phone's part in the recording tests, and RecordingJobsTest,
 * which runs whole recording jobs from the start to the upload. Road sends GPS fixes, activity
 * results, bluetooth broadcasts and notification taps through Device, then calls serve() so
 * TrackingService handles them. It moves the main looper and rewrites private timing fields by
 * reflection to make time pass for the service. Uploads run by marking the constraints of the
 * unique "upload" work as met, and trips are then read from the server through DataRoutes.
 * Road.setUp must run before each test and tearDown after it.
 */
package pl.solrerio.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.Trip

/**
 * A drive for the recording tests: the phone (Device) serves TrackingService, gives GPS fixes along a
 * road and Play services' results; time passes for the service; the upload work runs.
 */
class Road(private val server: TestServer) {
    val ctx get() = server.ctx
    val app get() = ctx as Application
    /**
     * Current latitude; drive moves it north, and a test may set it before driving.
     */
    var lat = 52.0
    /**
     * Time of the last fix that drive sent, kept so each new fix is at least one second later.
     */
    private var fixAt = 0L

    fun setUp() {
        // A synchronous executor makes enqueued work run within the calls that trigger it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS)
        // Detection starts unregistered, so automatic starts only happen after a test registers
        // them.
        Detection.unregister(ctx)
        // The last manual stop is put an hour back, so the wait after a manual stop blocks no
        // automatic start.
        manualStopAgo(60 * 60_000L)
    }

    fun tearDown() = Device.stopServices()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun serve() = Device.serve(app)
    val service get() = Device.service(TrackingService::class.java)

    /** [n] fixes [stepM] apart going north, one a second, the last one now. */
    fun drive(n: Int, stepM: Double = 50.0, acc: Float = 5f) {
        val before = TrackingService.recording.value?.pointCount ?: 0
        // 111,250 m per degree of latitude turns stepM into degrees, so 50 m is about 0.00045°.
        repeat(n) { i ->
            lat += stepM / 111_250.0
            // Fix times end at now, one second apart, and never fall back to or before an earlier
            // fix: with n = 3 and no earlier fix they are now − 2 s, now − 1 s and now.
            fixAt = maxOf(fixAt + 1_000, System.currentTimeMillis() - (n - 1 - i) * 1_000L)
            fix(lat, acc, fixAt)
        }
        // Waits until the service has counted exactly n more points; if it rejects a fix, the wait
        // fails after its timeout.
        until("$n punktów") { TrackingService.recording.value?.pointCount == before + n }
    }

    fun fix(lat: Double, acc: Float, time: Long) = Device.gps(app, lat, 21.0, acc, time)

    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, idling the main looper each round, and fails with the description
        // once 10 s have passed.
        while (!cond()) { check(System.currentTimeMillis() < end) { "nie doczekano: $what" }; Thread.sleep(20); idle() }
    }

    /** The recording notification's action [label] tapped. */
    fun tap(label: String) {
        // Takes the notification posted with id 1 and sends the PendingIntent of the action whose
        // title matches label.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1)
        n.actions.first { it.title == label }.actionIntent.send()
        serve()
    }

    /** The car stood still for [ms]; the next watchdog round (every 30 s) sees it. */
    fun parked(ms: Long) {
        // Sets the service's lastMovingAt ms into the past by reflection; idling 31 s of looper
        // time then lets the 30 s watchdog run once.
        TrackingService::class.java.getDeclaredField("lastMovingAt").apply { isAccessible = true }
            .setLong(service!!, System.currentTimeMillis() - ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        serve()
    }

    /** The last manual Stop was [ms] ago (the service keeps it for the process). */
    fun manualStopAgo(ms: Long) = TrackingService::class.java.getDeclaredField("_manualStopAt")
        .apply { isAccessible = true }.setLong(null, System.currentTimeMillis() - ms)

    /**
     * Returns what Device.vehicle returns: tests expect 1 while detection is registered and
     * enabled, and 0 otherwise.
     */
    fun transition(type: Int): Int =
        Device.vehicle(app, type == ActivityTransition.ACTIVITY_TRANSITION_ENTER).also { serve() }

    fun reading(activity: Int, confidence: Int): Int =
        ActivityRecognition.deliverActivity(ctx, activity, confidence).also { serve() }

    fun bluetooth(action: String, mac: String) {
        // The device comes from ShadowBluetoothDevice with the given MAC, so the receiver sees a
        // connect or disconnect for that address.
        ctx.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(mac)))
        serve()
    }

    /** The upload work runs as if the network were there. */
    fun upload() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("upload").get()
        .filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(it.id) }

    /**
     * Texts of up to 50 events from Db's event log.
     */
    fun log() = Db.get(ctx).events(50).map { it.second }
}

/** The recording jobs from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    /**
     * The server rule is outer, so ctx exists before the Compose rule and Road use it.
     */
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val road = Road(server)
    private val ctx get() = server.ctx

    @Before fun setUp() = road.setUp()
    @After fun tearDown() = road.tearDown()

    /**
     * Stops the service, runs the upload work until a trip reaches the server and returns that
     * single trip.
     */
    private fun stopAndUpload(): Trip {
        TrackingService.stop(ctx); road.serve()
        // Each round runs upload again, because the upload work may only be enqueued after the
        // stop has been served.
        road.until("jazda na serwerze") { road.upload(); DataRoutes.trips(server.s).isNotEmpty() }
        return DataRoutes.trips(server.s).values.single()
    }

    @Test
    fun recordButtonRecordsAndTheTripReachesTheServer() {
        ActivityScenario.launch(MainActivity::class.java)
        // Tapping the record button starts TrackingService as a foreground service.
        compose.onNodeWithContentDescription("Nagrywaj").performClick()
        road.serve()
        assertTrue(TrackingService.running)
        assertEquals(Notification.FLAG_FOREGROUND_SERVICE, shadowOf(road.service!!).lastForegroundNotification.flags and Notification.FLAG_FOREGROUND_SERVICE)
        // 12 fixes 50 m apart make 11 gaps, or 550 m, which the screen shows as 0,6 km.
        road.drive(12)
        compose.onNodeWithText("0,6 km", substring = true).assertExists()
        compose.onNodeWithContentDescription("Zakończ nagrywanie").performClick()
        road.serve()
        road.until("jazda na serwerze") { road.upload(); DataRoutes.trips(server.s).isNotEmpty() }
        val trip = DataRoutes.trips(server.s).values.single()
        assertEquals(12, trip.points.length())
        // 11 × 50 m = 550 m, matched within 5 m.
        assertEquals(550.0, trip.distanceM, 5.0)
        assertEquals("manual", trip.json.getString("trigger"))
        // The uploaded trip's id is the only session that Remote.sessions lists.
        assertEquals(trip.id, Remote.sessions(ctx, null).single().id)
        road.until("koniec usługi") { !TrackingService.running }
    }

    @Test
    fun tooShortTripIsDroppedNotUploaded() {
        TrackingService.start(ctx, "manual"); road.serve()
        // 9 fixes (400 m) fall short, whereas the 12 fixes in the other tests are kept.
        road.drive(9)
        TrackingService.stop(ctx); road.serve()
        road.until("koniec nagrywania") { !TrackingService.running }
        road.upload()
        assertTrue(Db.get(ctx).recentSessions(10).isEmpty())
        assertTrue(DataRoutes.trips(server.s).isEmpty())
        assertTrue(road.log().any { "za krótki, odrzucony" in it })
    }

    @Test
    fun vehicleEnterStartsAndExitStopsATrip() {
        Detection.register(ctx)
        // With detection registered, a vehicle ENTER starts a recording whose trigger is
        // "activity".
        assertEquals(1, road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER))
        val id = TrackingService.recording.value!!.id
        assertEquals("activity", TrackingService.recording.value!!.trigger)
        road.drive(12)
        road.transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        // The exit alone only sets exitPending; the trip ends once the car has also stood still
        // long enough.
        assertTrue(TrackingService.exitPending)
        // 3 minutes parked is past the 2 minutes that the log line below names.
        road.parked(3 * 60_000L)
        road.until("koniec nagrywania") { !TrackingService.running }
        // The finished trip is kept in Db with status "pending".
        assertEquals("pending", Db.get(ctx).session(id)!!.status)
        assertTrue(road.log().any { "Koniec nagrywania (wyjście z pojazdu + postój 2 min)" in it })
    }

    @Test
    fun carBluetoothStartsAndStopsATripOfItsVehicle() {
        // The link is keyed by plate and holds a lowercase MAC, while the broadcast uses
        // uppercase, so the match ignores case.
        Prefs(ctx).vehicleLinks = mapOf("WX1234A" to VehicleLink("aa:bb:cc:dd:ee:ff", "Octavia", "private"))
        road.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:FF")
        val rec = TrackingService.recording.value!!
        assertEquals("bluetooth" to "WX1234A", rec.trigger to rec.plate)
        road.drive(12)
        road.bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:FF")
        // 6 minutes parked after the disconnect ends the trip.
        road.parked(6 * 60_000L)
        road.until("koniec nagrywania") { !TrackingService.running }
        val s = Db.get(ctx).session(rec.id)!!
        // Plate and category are copied from the vehicle link into the session.
        assertEquals(listOf("pending", "WX1234A", "private"), listOf(s.status, s.plate, s.category))
    }

    @Test
    fun afterRebootDetectionIsBackAndPendingTripsAreUploaded() {
        val db = Db.get(ctx)
        // A finished session of 12 points about 0.00045° (≈ 50 m) apart, written straight into Db
        // to be pending at boot.
        db.createSession("p1", 1_700_000_000_000, "manual")
        repeat(12) { db.addPoint("p1", 1_700_000_000_000 + it * 1_000L, 52.0 + it * 0.00045, 21.0, 5.0, null, 50.0) }
        db.finishSession("p1", 1_700_000_100_000)
        // The boot broadcast is handled once the main looper is idled.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        road.idle()
        road.upload()
        assertEquals(setOf("p1"), DataRoutes.trips(server.s).keys)
        // After the boot, a vehicle ENTER is delivered again, so detection has been registered.
        assertEquals(1, road.transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER))
        assertTrue(road.log().any { it == "Telefon uruchomiony" })
    }

    @Test
    fun offRoadActionMarksASegmentSentWithTheTrip() {
        TrackingService.start(ctx, "manual"); road.serve()
        road.drive(6)
        road.tap("\uD83D\uDE9C Off-road")
        assertTrue(TrackingService.offroadOn)
        road.drive(6)
        road.tap("\uD83D\uDE9C Koniec off-road")
        assertFalse(TrackingService.offroadOn)
        // Off-road on and off make one interval, sent in the trip's offroad array as a [start,
        // end] pair.
        val off = stopAndUpload().json.getJSONArray("offroad")
        assertEquals(1, off.length())
        assertTrue(off.getJSONArray(0).getLong(0) <= off.getJSONArray(0).getLong(1))
    }

    @Test
    fun hereActionSavesATaskAtTheBestRecentFix() {
        TrackingService.start(ctx, "manual"); road.serve()
        road.lat = 50.0
        // Three fixes on one spot with 3 m accuracy; the saved task takes that point and accuracy.
        road.drive(3, stepM = 0.0, acc = 3f)
        road.tap("\uD83D\uDCCD Tu")
        val m = MarkerStore.pending(ctx).single()
        assertEquals(50.0, m.lat, 1e-9)
        assertEquals(3.0, m.accuracyM!!, 1e-9)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getString(Notification.EXTRA_TITLE) == "Zadanie zapisane ±3 m" })
    }

    @Test
    fun screenStaysOnWhileChargingDuringATrip() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        TrackingService.start(ctx, "manual"); road.serve()
        compose.onNodeWithText("Nagrywanie").assertExists()
        // Walks the whole view tree from the decor view and reports whether any view has
        // keepScreenOn set.
        fun keptOn(): Boolean {
            var on = false
            fun walk(v: View) { on = on || v.keepScreenOn; (v as? ViewGroup)?.children?.forEach(::walk) }
            scenario.onActivity { walk(it.window.decorView) }
            return on
        }
        // A sticky broadcast, so the latest battery state can also be read by a receiver
        // registered afterwards; 0 means not plugged.
        fun plugged(how: Int) { ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, how)); road.idle() }
        plugged(BatteryManager.BATTERY_PLUGGED_USB)
        assertTrue(keptOn())
        plugged(0)
        assertFalse(keptOn())
    }
}
