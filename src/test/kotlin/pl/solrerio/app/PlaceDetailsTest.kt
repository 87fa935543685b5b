/*
 * Tests what a place's card and details screen show and do, driven through PlacesKit against
 * TestServer. It covers weather, recent visits, distance, coordinates, height, parcel and note,
 * and the off-road kilometres of an uploaded trip. It also covers locking, sharing and handing a
 * place to a team, and a task marker created at the current position. Each test seeds the kit's
 * data or the local Db, opens the places screen, then waits for text or for server-side fields to
 * change.
 */
package pl.solrerio.app

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.solrerio.stub.PlacesRoutes

/** A place's details on its expanded card, its lock, sharing and team, and a task at my position. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class PlaceDetailsTest {
    @get:Rule val server = TestServer()
    @get:Rule val ui = createEmptyComposeRule()
    private val kit by lazy { PlacesKit(server, ui) }
    /**
     * Clears the kit's shared state between tests.
     */
    @After fun forget() = PlacesKit.forget()

    @Test
    fun detailsShowWeatherVisitsGeoRouteParcelsAndSaveTheNote() {
        kit.data.nextId = 50 // loadVisits keeps visits per place id for 5 min
        val p = kit.place("Farma Lipowo")
        kit.weather(54.1, 16.2)
        kit.data.heights += Triple(54.1, 16.2, 87.0)
        // A visit two hours old, which the card shows as 2 h ago.
        kit.data.visits += PlacesRoutes.Visit(p.id, 9, "Ola", pl.solrerio.stub.TeamServer.iso(System.currentTimeMillis() - 2 * 3_600_000), null, "oprysk")
        // A parcel square from 54.0 to 54.2 and 16.1 to 16.3, which contains the place at 54.1,
        // 16.2.
        kit.data.parcels += PlacesRoutes.Outline(
            listOf(doubleArrayOf(16.1, 54.0), doubleArrayOf(16.3, 54.0), doubleArrayOf(16.3, 54.2), doubleArrayOf(16.1, 54.2)),
            JSONObject().put("teryt", "320101_1.0001.12/3").put("parcel", "12/3").put("region", "Lipowo")
                .put("commune", "Sławno").put("county", "sławieński"))
        // The position is set before the card opens, so the distance line has a fix to use.
        kit.fix(54.2, 16.2)
        kit.open().click("Farma Lipowo")
        kit.see("☀️ 13°C")
        kit.see("ostatnio: Ola, 2 h temu", sub = true)
        // Tapping the weather opens its details with the source and time.
        kit.click("☀️ 13°C")
        kit.see("Open-Meteo · stan na 14:30")
        kit.see("14,5 km · ", sub = true)
        kit.click("Więcej szczegółów")
        kit.see("Geo · E 316979", sub = true)
        // Expands the Geo line to show height and parcel.
        kit.click("Geo · E", sub = true)
        kit.see("87 m n.p.m.")
        kit.see("Działka 12/3 · obręb Lipowo")
        kit.see("Ostatnie wizyty")
        kit.type("Uwagi", "kod do bramy 1234")
        kit.click("Zapisz")
        // Waits until the server record holds the note.
        kit.until { p.note == "kod do bramy 1234" }

        kit.click("54.10000, 16.20000")
        // Clicking the coordinates copies them as text to the clipboard.
        assertEquals("54.10000, 16.20000", server.ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        kit.click("Nawiguj")
        // Navigation starts an activity with a google.navigation URI for the place.
        assertEquals("google.navigation:q=54.1,16.2", shadowOf(kit.activity).nextStartedActivity.data.toString())
    }

    @Test
    fun offRoadOfAnUploadedTripShowsOnThePlaceWhoseAreaItCrossed() {
        kit.place("Farma Lipowo").area = listOf(doubleArrayOf(16.19, 54.097), doubleArrayOf(16.21, 54.097), doubleArrayOf(16.21, 54.11), doubleArrayOf(16.19, 54.11))
        val db = Db.get(server.ctx)
        // A fixed start time in epoch milliseconds; the points follow one second apart.
        val t0 = 1_700_000_000_000
        db.createSession("r1", t0, "manual")
        // 50 m legs going north, the area from the sixth point; off-road from the third to the tenth
        repeat(12) { db.addPoint("r1", t0 + it * 1_000L, 54.095 + it * 0.00045, 16.2, 5.0, null, 50.0) }
        // Off-road runs from the third point to the tenth, which are indices 2 to 9.
        db.setOffroad("r1", OffroadIntervals.toJson(listOf(longArrayOf(t0 + 2_000, t0 + 9_000))))
        db.finishSession("r1", t0 + 11_000)
        assertEquals(Api.Res.Ok, Api.uploadSession(server.ctx, "r1"))
        kit.open().click("Farma Lipowo")
        kit.click("Więcej szczegółów")
        // Off-road and inside the area overlap at indices 5 to 9. That is four legs of 0.00045° of
        // latitude, about 50 m each, matching the expected 0,2 km.
        kit.see("off-road 0,2 km")
    }

    @Test
    fun lockShareAndHandToATeam() {
        val team = kit.teamOfMine("Serwis")
        // The place starts shared with the team, which the card names.
        val p = kit.place("Farma Lipowo").apply { shareTo = listOf(team.id) }
        kit.open().click("Farma Lipowo")
        kit.see("Lokalizacja udostępniona: Serwis")
        kit.click("Więcej szczegółów")
        kit.click("Przekaż zespołowi")
        kit.click("Serwis")
        // Handing over sets the team on the server record.
        kit.until { p.teamId == team.id }
        kit.see("Zespół: Serwis")
        // The first switch locks the place, after a confirmation.
        kit.toggle(0)
        kit.click("Zablokować")
        kit.until { p.readOnly }
        kit.see("Miejsce jest zablokowane", sub = true)
        // The second switch stops sharing, again after a confirmation.
        kit.toggle(1)
        kit.click("Przestań")
        kit.until { p.noShare }
    }

    @Test
    fun taskAtMyPositionFromAPlace() {
        kit.place("Farma Lipowo")
        // A position near the place but not at its centre, so the stored task shows which position
        // was used.
        kit.fix(54.1003, 16.2004)
        kit.open().click("Farma Lipowo")
        kit.click("Tu")
        // More fixes at the same point are fed before the form appears.
        repeat(3) { kit.fix(54.1003, 16.2004) }
        kit.see("Treść", sub = true)
        kit.type("Treść", "brama")
        kit.clickIcon("Zapisz")
        ui.waitUntil(15_000) { MarkerStore.pending(server.ctx).isNotEmpty() }
        // The task is queued locally at the fix's latitude, not at the place's 54.1.
        assertEquals(54.1003, MarkerStore.pending(server.ctx).single().lat, 1e-9)
    }
}
