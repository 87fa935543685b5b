/*
 * Exercises the Android Auto screens through CarHead against stub place and task data, with a GPS
 * fix at 52.0, 21.0 set before each test. Helpers write places and tasks straight into the stub's
 * route data. Each test then connects, reads the rendered screen as text with show(), presses
 * items by their label and checks order, distances, messages and the intents the car was asked to
 * start. Road is set up and torn down around each test and also drives the trip in the off-road
 * case.
 */
package pl.solrerio.app

import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.car.app.CarContext
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import org.json.JSONObject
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
import pl.solrerio.stub.MarkerRoutes
import pl.solrerio.stub.PlacesRoutes

/** The Android Auto part through the car service's session, as the head unit (CarHead) drives it. */
@RunWith(RobolectricTestRunner::class)
class CarJobsTest {
    @get:Rule val server = TestServer()
    private val road = Road(server)
    private val ctx get() = server.ctx

    /**
     * The coarse location permission and a fresh fix must both exist before a test connects, so
     * the lists have a position to measure distances from.
     */
    @Before fun setUp() {
        road.setUp()
        shadowOf(ctx as Application).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        fix(52.0, 21.0)
    }
    @After fun tearDown() = road.tearDown()

    /**
     * Adds a place owned by the stub's admin, taking the next id and then incrementing it. All
     * places share longitude 21.0, so only latitude sets the distance from the fix: 0.001° of
     * latitude is about 111 m.
     */
    private fun place(name: String, lat: Double, kind: String = "farm") = PlacesRoutes.data(server.s).run {
        PlacesRoutes.Place(nextId++, server.admin.id, server.admin.name, name, kind, lat, 21.0, 100).also { places += it }
    }

    private fun task(note: String, lat: Double, status: String = "todo") = MarkerRoutes.data(server.s).run {
        tasks += MarkerRoutes.Task(nextId, "c${nextId++}", server.admin.id, JSONObject().put("lat", lat).put("lon", 21.0)
            .put("note", note).put("status", status).put("created_at", Instant.now().toString()))
    }

    /** A GPS fix, as the phone's recent fixes and its location manager have it. */
    private fun fix(lat: Double, lon: Double) {
        // The 5 m accuracy is what the save-task message later shows as ±5 m.
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
        // The fix goes both to the location manager's shadow and to RecentFixes, so either source
        // gives the same position.
        RecentFixes.add(l)
    }

    /**
     * For each name, gives the index of the first screen line containing it, or -1 if none does.
     * Checking it[0] in 0 until it[1] means the first name is shown and sits above the second.
     */
    private fun rows(shown: String, vararg names: String) = names.map { n -> shown.lines().indexOfFirst { n in it } }

    @Test
    fun placesScreenListsNearbyPlacesNearestFirstAndRefreshes() {
        // Seen from 52.0, Bliski is 0.001° away (about 111 m, shown as 110 m) and Daleki 0.02°
        // away (about 2.2 km). Dom is a home, which the list must leave out.
        place("Daleki", 52.02); place("Bliski", 52.001); place("Dom", 52.0, kind = "home")
        CarHead.connect()
        var shown = CarHead.show()
        assertTrue(shown, shown.lines().first() == "Obiekty")
        assertTrue(shown, "Bliski — 110 m · Obiekt" in shown && "Daleki — 2,2 km · Obiekt" in shown)
        assertTrue(shown, rows(shown, "Bliski", "Daleki").let { it[0] in 0 until it[1] })
        assertFalse(shown, "Dom" in shown)
        // Nowy is about 56 m away, so after refresh it must come first. The name is cut from each
        // row between the "] " prefix and the " —" separator.
        place("Nowy", 52.0005)
        CarHead.refresh()
        shown = CarHead.show()
        assertEquals(listOf("Nowy", "Bliski", "Daleki"), shown.lines().filter { " · Obiekt" in it }.map { it.substringAfter("] ").substringBefore(" —") })
    }

    @Test
    fun placeScreenShowsWeatherOpenTasksAndNavigates() {
        place("Sad", 52.001)
        // The weather record sits at the fix's coordinates. Its 12.6° temperature is expected to
        // show rounded to 13°.
        PlacesRoutes.data(server.s).weather += PlacesRoutes.WeatherRecord(52.0, 21.0, JSONObject().put("temp", 12.6)
            .put("desc", "bezchmurnie").put("wind", 15).put("wind_from", "NW").put("gusts", 52))
        task("Brama", 52.0012); task("Zrobione", 52.0011, status = "done")
        CarHead.connect()
        CarHead.press("Sad")
        val shown = CarHead.show()
        assertTrue(shown, "Pogoda — 13°, bezchmurnie, wiatr 15 km/h NW, porywy 52" in shown)
        assertTrue(shown, "📍 1 do zrobienia — Brama" in shown)
        CarHead.press("Nawiguj")
        // Navigating asks the car to start exactly one navigate intent, with a geo URI of the
        // place's coordinates.
        val nav = CarHead.car!!.startCarAppIntents.single()
        assertEquals(CarContext.ACTION_NAVIGATE, nav.action)
        assertEquals("geo:52.001,21.0", nav.dataString)
    }

    @Test
    fun saveTaskHereAddsATaskAtTheFixWhichTheServerHolds() {
        CarHead.connect()
        CarHead.press("📍 Zadanie")
        assertTrue(CarHead.show().contains("(komunikat) 📍 Zadanie zapisane ±5 m – notatkę dopiszesz w telefonie"))
        // The new task is uploaded by the marker-sync unique work. Meeting the constraints of each
        // unfinished run lets it reach the stub, which must then hold a single task at the fix.
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("marker-sync").get().filter { !it.state.isFinished }
            .forEach { WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(it.id) }
        val t = MarkerRoutes.data(server.s).tasks.single().json
        assertEquals(52.0, t.getDouble("lat"), 1e-9)
        assertEquals(21.0, t.getDouble("lon"), 1e-9)
    }

    @Test
    fun offRoadToggleMarksOffRoadOnTheRunningTrip() {
        // With no trip running, the screen must not offer the off-road toggle.
        assertFalse(CarHead.connect().let { CarHead.show() }.contains("Off-road"))
        TrackingService.start(ctx, "manual"); road.serve()
        // Three driven steps give the running trip something to mark before the toggle is pressed.
        road.drive(3)
        CarHead.press("🚜 Off-road")
        // Serving again lets the toggle reach TrackingService, whose offroadOn must then be set.
        road.serve()
        assertTrue(TrackingService.offroadOn)
        assertTrue(CarHead.show().let { "🚜 Off-road: wł." in it && "(komunikat) Off-road włączony – GPS co 1 s" in it })
    }

    @Test
    fun tasksScreenListsThePlacesOpenTasksNearestFirstAndNavigatesToOne() {
        place("Sad", 52.0)
        task("Dalej", 52.0008); task("Bliżej", 52.0001); task("Zrobione", 52.0002, status = "done")
        CarHead.connect()
        CarHead.press("Sad")
        CarHead.press("Zadania")
        val shown = CarHead.show()
        assertTrue(shown, shown.lines().first() == "Zadania – Sad")
        // From Sad at 52.0, Bliżej is about 11 m away (shown as 10 m) and Dalej about 89 m (shown
        // as 90 m); the done task is left out.
        assertTrue(shown, "Bliżej — 10 m · " in shown && "Dalej — 90 m · " in shown && "Zrobione" !in shown)
        assertTrue(shown, rows(shown, "Bliżej", "Dalej").let { it[0] in 0 until it[1] })
        CarHead.press("Dalej")
        assertEquals("geo:52.0008,21.0", CarHead.car!!.startCarAppIntents.single().dataString)
        // offline the open tasks can't be known: the screen says so instead of "all done"
        CarHead.back()
        // Nothing listens on port 9 of this address, so the task fetch fails and the screen must
        // show the error, not "all done".
        Prefs(ctx).serverUrl = "http://127.0.0.1:9"
        CarHead.press("Zadania")
        assertTrue(CarHead.show().let { "Nie udało się pobrać zadań" in it && "Wszystko zrobione" !in it })
    }

    @Test
    fun listsKeepTheNearestWithinTheHostLimitAndFallBackToTheCacheOffline() {
        (1..8).forEach { place("P$it", 52.0 + it * 0.001) }
        CarHead.connect()
        val shown = CarHead.show().lines().filter { " · Obiekt" in it }
        // Eight places lie 111 m apart northward. Only the six nearest, P1 to P6, are expected, in
        // order.
        assertEquals((1..6).map { "P$it" }, shown.map { it.substringAfter("] ").substringBefore(" —") })
        Prefs(ctx).serverUrl = "http://127.0.0.1:9"
        // Reconnecting while the server is unreachable must still list P1 from the phone's cache
        // and say the list comes from memory.
        CarHead.connect()
        val offline = CarHead.show()
        assertTrue(offline, "P1 — 110 m · Obiekt" in offline && "(komunikat) Bez zasięgu – lista z pamięci telefonu" in offline)
    }
}
