package pl.solrerio.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.MileageRoutes
import pl.solrerio.stub.TeamServer
import pl.solrerio.stub.Trip
import pl.solrerio.stub.TripRoutes
import pl.solrerio.stub.Vehicles
import pl.solrerio.stub.Visit

/** The trips list, its row actions, the trip details and the archive against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripsJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val host = ComposeHost()

    /** Whole seconds and a half, so the times shown to the second are not at a boundary. */
    private val now = System.currentTimeMillis() / 1000 * 1000 + 500
    private val trips get() = DataRoutes.trips(server.s)

    /** A trip on the server: [n] points 30 s apart, 250 m each (30 km/h), ending at [to]. */
    private fun serverTrip(id: String, start: Long, to: String, n: Int = 20): Trip {
        val pts = JSONArray((0 until n).map { i -> JSONObject().put("t", start + i * 30_000L).put("lat", 52.0 + i * 0.0022483).put("lon", 21.0) })
        val t = Trip(server.admin.id, JSONObject().put("id", id).put("started_at", TeamServer.iso(start))
            .put("ended_at", TeamServer.iso(start + (n - 1) * 30_000L)).put("plate", "WX1234A").put("points", pts))
        t.endPlace = to
        trips[id] = t
        return t
    }

    private fun localTrip(id: String, start: Long, finish: Boolean = true) = Db.get(server.ctx).run {
        createSession(id, start, "manual")
        repeat(12) { i -> addPoint(id, start + i * 5_000L, 52.0 + i * 0.00045, 21.0, 5.0, 10.0, 50.0) }
        if (finish) assertTrue(finishSession(id, start + 60_000))
    }

    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    private fun waitToast(text: String) = compose.waitUntil(8_000) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    /** The app from the launcher, past the start curtain, on its first tab (Przejazdy); then a tap on each of [go]. */
    private fun app(vararg go: String) {
        host.start(compose)
        compose.mainClock.advanceTimeBy(2_000)
        go.forEach { compose.onNodeWithText(it).performClick() }
    }
    private fun trips() = app()
    /** The trip's details, opened from its expanded row. */
    private fun detail(row: String) {
        trips()
        waitFor(row)
        compose.onNodeWithText(row).performClick()
        compose.onNodeWithText("Mapa i szczegóły").performClick()
        waitFor("Cel wizyty i uwagi")
    }

    @Test
    fun listShowsLocalAndServerTripsNewestOrOldestFirstAndRefreshes() {
        localTrip("nagrywany", now - 600_000, finish = false)
        localTrip("kolejka", now - 3 * 3_600_000)
        localTrip("odrzucony", now - 5 * 3_600_000)
        Db.get(server.ctx).markFailed("odrzucony", "HTTP 422: zła jazda")
        serverTrip("s1", now - 2 * 86_400_000, "Farma Północ")
        serverTrip("s2", now - 86_400_000, "Magazyn")
        trips()
        waitFor("Magazyn")
        waitFor("● nagrywanie")
        compose.onNodeWithText("w kolejce do wysłania").assertExists()
        compose.onNodeWithText("nie wysłano: HTTP 422: zła jazda").assertExists()
        assertTrue(top("nagrywanie") < top("Magazyn") && top("Magazyn") < top("Farma Północ"))
        compose.onNodeWithText("Od najstarszych").performClick()
        compose.waitUntil(8_000) { top("Farma Północ") < top("Magazyn") }
        assertTrue(top("Magazyn") < top("nagrywanie"))
        // A trip that reached the server meanwhile comes with a pull to refresh.
        serverTrip("s3", now - 3 * 86_400_000, "Sad Wiśniowy")
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("Sad Wiśniowy")
    }

    @Test
    fun swipeDeletesArchivesRestoresAndEditsWithinTheRules() {
        localTrip("nagrywany", now - 600_000, finish = false)
        localTrip("s2", now - 86_400_000)
        Db.get(server.ctx).markUploaded("s2")
        serverTrip("s1", now - 2 * 86_400_000, "Farma")
        serverTrip("s2", now - 86_400_000, "Magazyn")
        trips()
        waitFor("Magazyn")
        // A recording trip is not deleted, and a local one has no editor.
        compose.onNodeWithText("● nagrywanie", substring = true).performTouchInput { swipeLeft() }
        waitToast("Najpierw zakończ nagrywanie")
        compose.onNodeWithText("● nagrywanie", substring = true).performTouchInput { longClick() }
        waitToast("Przejazd jeszcze nie jest na serwerze")
        // Delete: after the confirmation, on the server and in the phone.
        compose.onNodeWithText("Magazyn").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Usunąć przejazd?").assertExists()
        compose.onNode(hasText("Usuń") and hasClickAction()).performClick()
        waitGone("Magazyn")
        compose.waitUntil(5_000) { "s2" !in trips && Db.get(server.ctx).session("s2") == null }
        // Archive, then restore from the archive view.
        compose.onNodeWithText("Farma").performTouchInput { swipeRight() }
        waitGone("Farma")
        compose.waitUntil(5_000) { trips.getValue("s1").archived }
        compose.onNodeWithText("Archiwum").performClick()
        waitFor("Farma")
        compose.onNodeWithText("Farma").performTouchInput { swipeRight() }
        compose.waitUntil(5_000) { !trips.getValue("s1").archived }
        // A server trip opens its editor (purpose of the visit and the day note). Its Zapisz is not
        // pressed here: under Robolectric the dialog's window often keeps showing it disabled after
        // the notes have loaded; the expanded row's test saves the same fields.
        compose.onNodeWithText("Archiwum").performClick()
        waitFor("Farma")
        compose.onNodeWithText("Farma").performTouchInput { longClick() }
        waitFor("Opis celu / uwagi dnia")
        compose.onNode(hasSetTextAction() and hasText("Farma")).assertExists()
    }

    @Test
    fun categoryBadgeTogglesAndRollsBackWhenRefused() {
        serverTrip("s1", now - 86_400_000, "Farma")
        serverTrip("s2", now - 2 * 86_400_000, "Magazyn")
        trips()
        waitFor("Magazyn")
        fun badge(row: String, text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasText(row)))
        badge("Farma", "Służbowy").performClick()
        compose.waitUntil(5_000) { trips.getValue("s1").category == "private" }
        badge("Farma", "Prywatny").assertExists()
        server.s.post("/api/sessions/{id}/category") { r -> r.error(500, "awaria") }
        badge("Magazyn", "Służbowy").performClick()
        waitToast("Nie udało się zmienić rodzaju: HTTP 500")
        badge("Magazyn", "Służbowy").assertExists()
        assertEquals("business", trips.getValue("s2").category)
    }

    @Test
    fun expandedRowLoadsAndSavesOnlyWhatChangedAndNoPurposeWhenPrivate() {
        val t = serverTrip("s1", now - 86_400_000, "Farma")
        val day = tripDay(t.startedAt)
        TripRoutes.visits(server.s) += Visit(server.admin.id, day, "Farma", "przegląd")
        TripRoutes.dayNotes(server.s)["${server.admin.id}/$day"] = "deszcz"
        trips()
        waitFor("Farma")
        compose.onNodeWithText("Farma").performClick()
        waitFor("przegląd")
        compose.onNodeWithText("deszcz").assertExists()
        // Another phone changes the day note; saving the purpose alone leaves it.
        TripRoutes.dayNotes(server.s)["${server.admin.id}/$day"] = "słońce"
        compose.onNode(hasSetTextAction() and hasText("przegląd")).performTextReplacement("przegląd falowników")
        compose.onNodeWithText("Zapisz").performClick()
        waitToast("Zapisano")
        assertEquals("przegląd falowników", TripRoutes.visits(server.s).single().purpose)
        assertEquals("słońce", TripRoutes.dayNotes(server.s)["${server.admin.id}/$day"])
        // A private trip keeps no purpose: the field goes and nothing but the category is sent.
        compose.onNode(hasSetTextAction() and hasText("przegląd falowników")).performTextReplacement("urlop")
        compose.onNodeWithText("Prywatny").performClick()
        compose.onNode(hasSetTextAction() and hasText("urlop")).assertDoesNotExist()
        ShadowToast.reset()
        compose.onNodeWithText("Zapisz").performClick()
        waitToast("Zapisano")
        assertEquals("private", trips.getValue("s1").category)
        // The row's badge says so at once (the row's own chips are selectable, the badge is not).
        compose.onNode(hasText("Prywatny") and !isSelectable()).assertExists()
        assertEquals("przegląd falowników", TripRoutes.visits(server.s).single().purpose)
    }

    @Test
    fun plateChangesAndIsRestoredWhenSavingFails() {
        // The account's cars come from the server when the app starts.
        MileageRoutes.vehicles(server.s)[server.admin.id] = Vehicles().apply { plates = listOf("WX1234A", "KR5678B") }
        serverTrip("s1", now - 86_400_000, "Farma")
        detail("Farma")
        compose.waitUntil(10_000) { Prefs(server.ctx).vehicles.size == 2 }
        compose.onNodeWithContentDescription("tablica WX 1234A").performClick()
        compose.onNodeWithText("KR 5678B").performClick()
        compose.waitUntil(5_000) { trips.getValue("s1").plate == "KR5678B" }
        server.s.post("/api/sessions/plate") { r -> r.error(500, "awaria") }
        compose.onNodeWithContentDescription("tablica KR 5678B").performClick()
        compose.onNodeWithText("WX 1234A").performClick()
        waitToast("Nie udało się: awaria")
        compose.onNodeWithContentDescription("tablica KR 5678B").assertExists()
        assertEquals("KR5678B", trips.getValue("s1").plate)
    }

    @Test
    fun detailShowsSpeedChartWithScrubReadoutAndRuler() {
        serverTrip("s1", now - 86_400_000, "Farma")
        detail("Farma")
        waitFor("Prędkość w czasie")
        // Touching the chart reads the speed there and the ruler's distance at that moment.
        val b = compose.onNodeWithText("Prędkość w czasie", substring = true).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { down(Offset(width * 0.6f, b.bottom + 80.dp.toPx())) }
        waitFor("30 km/h")
        waitFor("km od startu")
        compose.onRoot().performTouchInput { up() }
        waitFor("Prędkość w czasie")
        // The ruler: 2,4 km along the track is 288 s after the start; the chart points at its
        // nearest speed sample, 300 s after the start.
        compose.onNodeWithContentDescription("Linijka").performSemanticsAction(SemanticsActions.SetProgress) { it(2_400f) }
        fun at(ms: Long) = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss").format(
            java.time.Instant.ofEpochMilli(trips.getValue("s1").startedAt + ms).atZone(java.time.ZoneId.systemDefault()))
        waitFor("2,4 km od startu · ${at(288_000)}")
        waitFor("${at(300_000)} · 30 km/h")
    }

    @Test
    fun archiveListsArchivedTripsAndRestoresOne() {
        serverTrip("s1", now - 2 * 86_400_000, "Farma").archived = true
        serverTrip("s2", now - 86_400_000, "Magazyn").archived = true
        serverTrip("s3", now - 86_400_000, "Sad")
        app("Więcej", "Archiwum")
        waitFor("Magazyn")
        compose.onNodeWithText("Sad").assertDoesNotExist()
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Magazyn", substring = true)))
            .performClick()
        waitToast("Przywrócono do Przejazdów")
        waitGone("Magazyn")
        assertTrue(!trips.getValue("s2").archived)
        // A tap on the card opens the trip.
        compose.onNodeWithText("Farma", substring = true).performClick()
        waitFor("Cel wizyty i uwagi")
    }
}
