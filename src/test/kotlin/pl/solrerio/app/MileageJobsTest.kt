/*
 * Drives the mileage log, its calendar, the odometer scan and the vehicles editor from the app's
 * menu against a test server. The trip extension stores two-point trips on the server directly.
 * november seeds four trips across two months and sets the shown month and an empty category
 * filter, so each test starts from the same data. The rules run server, compose host, then an
 * empty compose rule. The waiting helpers poll the semantics tree for up to ten seconds.
 * Assertions read both the screen and the server's trips, visits, day notes, joins and vehicles.
 */
package pl.solrerio.app

import android.app.Application
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.MileageRoutes
import pl.solrerio.stub.TeamServer
import pl.solrerio.stub.Trip
import pl.solrerio.stub.TripRoutes

/** A trip of [km] on the stand-in server, starting at [start] (Warsaw time) and lasting [min] minutes. */
fun TestServer.trip(id: String, start: String, min: Int, km: Double, category: String = "business",
                    from: String? = null, to: String? = null, plate: String? = null): Trip {
    // The start is read as Warsaw local time, so the log shows the given clock times whatever the
    // machine's zone.
    val t0 = LocalDateTime.parse(start).atZone(ZoneId.of("Europe/Warsaw")).toInstant().toEpochMilli()
    val t1 = t0 + min * 60_000L
    val pts = JSONArray().put(JSONObject().put("t", t0).put("lat", 52.0).put("lon", 21.0))
        .put(JSONObject().put("t", t1).put("lat", 52.0 + km / 111.195).put("lon", 21.0))
    val j = JSONObject().put("id", id).put("started_at", TeamServer.iso(t0)).put("ended_at", TeamServer.iso(t1))
        .put("points", pts).put("category", category).put("plate", plate ?: "")
    // Written under the trip map's lock, replacing any trip with the same id.
    return Trip(admin.id, j).also { it.startPlace = from; it.endPlace = to; synchronized(DataRoutes.trips(s)) { DataRoutes.trips(s)[id] = it } }
}

/** The mileage log, its calendar, the odometer scan and the vehicles editor from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MileageJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val host = ComposeHost()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits until whether a node has that description equals shown, so it can wait for appearing
     * or disappearing.
     */
    private fun waitDesc(d: String, shown: Boolean) = compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() == shown }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun november() {
        // Trip a belongs to the previous month but falls in the week that spans both months.
        server.trip("a", "2026-10-30T08:00", 30, 20.0, from = "Dom", to = "Klient A")
        server.trip("b", "2026-11-02T09:00", 40, 30.0, from = "Klient A", to = "Klient B")
        server.trip("c", "2026-11-02T10:00", 20, 10.0, category = "private", from = "Klient B", to = "Dom")
        server.trip("d", "2026-11-05T17:00", 60, 50.0, from = "Dom", to = "Hurtownia")
        // The log opens on this month with no category filter.
        MileageUi.month = "2026-11"
        Prefs(server.ctx).mileageCategory = ""
    }

    @Test
    fun monthAndWeekLogsWithDayRowsTotalsAndSplit() {
        november()
        host.start(compose, "Więcej", "Kilometrówka")
        // b 30 + c 10 + d 50 = 90 km in three trips; a is in the previous month.
        waitFor("Razem 90,0 km · 3 przejazdy")
        // Business b 30 + d 50 = 80 km; private c 10 km.
        compose.onNodeWithText("służbowe 80,0 km · prywatne 10,0 km").assertExists()
        compose.onNodeWithText("09:00–09:40  Klient A → Klient B", substring = true).assertExists()
        // b and c fall on the same day: 30 + 10 = 40 km.
        compose.onNodeWithText("poniedziałek 2.11 · 40,0 km").assertExists()
        // Only business trips.
        compose.onNodeWithText("Służbowe").performClick()
        // Business only: b and d, 80 km in two trips.
        waitFor("Razem 80,0 km · 2 przejazdy")
        // The week of 1 November starts in October: both months' rows of that week.
        compose.onNodeWithText("Wszystkie").performClick()
        compose.onNodeWithText("Tydzień").performClick()
        // The week view opens on the month's first week, which starts in the previous month.
        waitFor("26.10 – 1.11.2026")
        compose.onNodeWithText("›").performClick()
        // The next week holds b, c and d: 90 km.
        waitFor("Razem 90,0 km · 3 przejazdy")
        compose.onNodeWithText("‹").performClick()
        // Back on the first week, only trip a's 20 km.
        waitFor("Razem 20,0 km · 1 przejazd")
    }

    @Test
    fun rowEditSavesOnlyWhatChangedAndRowsJoin() {
        november()
        // a plate call would fail: the plate is not changed, so it is not sent
        server.s.post("/api/sessions/plate") { r -> r.error(500, "nie wołać") }
        host.start(compose, "Więcej", "Kilometrówka")
        waitFor("09:00–09:40")
        compose.onNodeWithText("09:00–09:40  Klient A → Klient B", substring = true).performScrollTo().performClick()
        // Several nodes read Prywatne; the last one is taken.
        compose.onAllNodes(hasText("Prywatne")).onLast().performClick()
        compose.onNodeWithText("Licznik na początku (km)").performTextInput("10000")
        compose.onNodeWithText("Licznik na końcu (km)").performTextInput("10031")
        // The purpose field is named after the trip's end place, Klient B.
        waitFor("Cel wizyty: Klient B")
        compose.onNodeWithText("Cel wizyty: Klient B").performTextInput("Serwis pompy")
        compose.onNodeWithText("Uwaga do dnia").performTextInput("Wyjazd z rana")
        compose.onAllNodes(hasText("Zapisz")).onLast().performClick()
        gone("Licznik na początku")
        val b = DataRoutes.trips(server.s).getValue("b")
        assertEquals("private", b.category)
        assertEquals(10000.0, b.odoStart!!, 0.0)
        assertEquals(10031.0, b.odoEnd!!, 0.0)
        val v = TripRoutes.visits(server.s).single()
        // The purpose is stored as a visit keyed by day and place.
        assertEquals(listOf("2026-11-02", "Klient B", "Serwis pompy"), listOf(v.day, v.place, v.purpose))
        assertEquals("Wyjazd z rana", TripRoutes.dayNotes(server.s).values.single())
        // The next trip's start is filled from this end, its end from the GPS km.
        waitFor("licznik 10031 → 10041 (szac.)")
        // Join the two rows of 2 November, then undo it.
        compose.onNodeWithText("Połącz z następnym").performScrollTo().performClick()
        waitFor("Klient A → Klient B → Dom")
        // Joins are stored per user as the set of trips joined to the next one: b to c.
        assertEquals(setOf("b"), MileageRoutes.joins(server.s)[server.admin.id])
        compose.onNodeWithText("Rozłącz").performClick()
        gone("Klient A → Klient B → Dom")
        // Undoing leaves an empty set for the user, not a missing entry.
        assertTrue(MileageRoutes.joins(server.s)[server.admin.id]!!.isEmpty())
        // The whole day's purposes: the saved one is there, another place gets one.
        compose.onAllNodes(hasText("Cele dnia"))[0].performClick()
        waitFor("Serwis pompy")
        compose.onNodeWithText("Cel wizyty: Klient A").performTextInput("Odbiór")
        compose.onAllNodes(hasText("Zapisz")).onLast().performClick()
        compose.waitUntil(10_000) { TripRoutes.visits(server.s).any { it.place == "Klient A" && it.purpose == "Odbiór" } }
        // The Klient B visit stays and a Klient A one is added, two in all.
        assertEquals(2, TripRoutes.visits(server.s).size)
    }

    @Test
    fun calendarShowsTheMonthsKilometresByDay() {
        november()
        host.start(compose, "Więcej", "Kilometrówka")
        compose.onNodeWithText("Kalendarz").performClick()
        // Two driving days: the day of b and c, and the day of d.
        waitFor("90,0 km · 3 przejazdy · dni jazdy: 2")
        // The day cell labelled 40 is the day of b and c; tapping it opens that day.
        compose.onNodeWithText("40").performClick()
        waitFor("Poniedziałek 2 listopada")
        compose.onNodeWithText("służbowe 30,0 km · prywatne 10,0 km").assertExists()
        compose.onNodeWithText("Służbowe").performClick()
        // Business only: 80 km in b and d, still two days.
        waitFor("80,0 km · 2 przejazdy · dni jazdy: 2")
    }

    @Test
    fun odometerIsReadFromAPhoto() {
        november()
        host.start(compose, "Więcej", "Kilometrówka")
        waitFor("09:00–09:40")
        compose.onNodeWithText("09:00–09:40  Klient A → Klient B", substring = true).performScrollTo().performClick()
        // The second Zeskanuj licznik belongs to the end reading, which is where the value lands.
        compose.onAllNodes(hasText("Zeskanuj licznik"))[1].performScrollTo().performClick()
        // The camera app takes the picture: big odometer digits, a small trip meter.
        val shadow = shadowOf(host.activity)
        val request = shadow.nextStartedActivityForResult
        // The app passes a file URI in EXTRA_OUTPUT. The test writes the picture to the same name
        // in the cache's odo folder, as a camera app would.
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = File(File(server.ctx.cacheDir, "odo"), uri.lastPathSegment!!)
        val bmp = Bitmap.createBitmap(900, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(bmp).apply {
            val p = Paint().apply { color = Color.BLACK; isAntiAlias = true }
            // A large six-digit reading above a smaller TRIP line; the test expects the large
            // number to be offered.
            drawText("123456", 60f, 190f, p.apply { textSize = 150f })
            drawText("TRIP 12.5", 60f, 300f, p.apply { textSize = 60f })
        }
        photo.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // RESULT_OK with no data, as a camera returns after writing to EXTRA_OUTPUT.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        // tesseract reads the photo: it may take a while on a busy machine
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("123456 km")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("123456 km").performClick()
        compose.onNodeWithText("Wpisz").performClick()
        waitFor("123456")
        // The photo file is deleted once it has been read.
        assertFalse(photo.exists())
        compose.onAllNodes(hasText("Zapisz")).onLast().performClick()
        // Saving sends the scanned value to the server as b's end reading.
        compose.waitUntil(10_000) { DataRoutes.trips(server.s).getValue("b").odoEnd == 123456.0 }
    }

    @Test
    fun vehiclesAreEditedAndSynced() {
        host.start(compose, "Więcej", "Pojazdy")
        // Typed in lower case and expected on the server as WA 1234.
        compose.onNodeWithText("Numer rejestracyjny").performTextInput("wa 1234")
        compose.onNodeWithText("Dodaj").performClick()
        compose.waitUntil(10_000) { MileageRoutes.vehicles(server.s)[server.admin.id]?.plates == listOf("WA 1234") }
        waitFor("Kolejny pojazd")
        compose.onNodeWithText("Kolejny pojazd").performTextInput("KR 5X")
        compose.onNodeWithText("Dodaj").performClick()
        // the list on screen is the server's reply
        waitDesc("Ustaw KR 5X jako auto główne", true)
        // Making KR 5X the main car moves it to the front of the list on the server and in Prefs.
        compose.onNodeWithContentDescription("Ustaw KR 5X jako auto główne").performClick()
        // The button disappears once KR 5X is the main car.
        waitDesc("Ustaw KR 5X jako auto główne", false)
        compose.waitUntil(10_000) { MileageRoutes.vehicles(server.s)[server.admin.id]?.plates == listOf("KR 5X", "WA 1234") }
        assertEquals(listOf("KR 5X", "WA 1234"), Prefs(server.ctx).vehicles)
        // The car's Bluetooth: a device paired with the phone.
        val dev = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:11:22").also { shadowOf(it).setName("Toyota BT") }
        // One bonded device is offered in the picker; BLUETOOTH_CONNECT is granted so the app may
        // list paired devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(dev))
        shadowOf(server.ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        compose.onAllNodes(hasText("Wybierz Bluetooth auta"))[0].performClick()
        compose.onNodeWithText("Toyota BT").performClick()
        compose.onNodeWithText("prywatny").performClick()
        compose.onNodeWithText("Zapisz").performClick()
        waitFor("Toyota BT")
        // The link is kept per plate: device address, name and the chosen category.
        assertEquals(VehicleLink("AA:BB:CC:00:11:22", "Toyota BT", "private"), Prefs(server.ctx).vehicleLinks["KR 5X"])
        compose.onNodeWithContentDescription("Usuń WA 1234").performClick()
        // Confirms the removal in its dialog.
        compose.onNodeWithText("Usuń").performClick()
        compose.waitUntil(10_000) { MileageRoutes.vehicles(server.s)[server.admin.id]?.plates == listOf("KR 5X") }
        gone("WA 1234")   // the server's answer on screen: the editor takes changes again
        // Off days: the account's setting on the server.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Dni wolne – przejazdy prywatne")))[1].performScrollTo().performClick()
        compose.waitUntil(10_000) { MileageRoutes.vehicles(server.s)[server.admin.id]?.offdayPrivate == false }
    }
}
