/*
 * Tests the day plan: the plan tab opened from an intent, adding, removing, optimising, dragging
 * and copying stops, sharing a stop with a teammate, auto-pinning, the ongoing notification, and
 * the arrival and departure hooks fed by location updates. Stops are created through PlanApi and
 * read back from the server's plan data, so every check sees what the app actually sent. setUp
 * makes the phone the admin user, clears the plan preferences, grants notification permission,
 * creates two channels, forgets the on-site place and marks the start curtain as shown. As a
 * result, every launch lands straight on content.
 */
package pl.solrerio.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.location.Location
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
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
import org.robolectric.annotation.Config
import pl.solrerio.stub.PlanRoutes

/** The day plan through the plan tab, its hooks and notification, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// a tall phone, so the whole plan of a few stops is on screen
@Config(application = Application::class, qualifiers = "w411dp-h1200dp", shadows = [AnyThreadToast::class])
class PlanJobsTest {
    /**
     * order = 0 makes the server rule the outer one, so the server starts before the compose rule
     * and stops after it.
     */
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val ui = appComposeRule()
    private val kit by lazy { PlacesKit(server, ui) }
    private val ctx get() = server.ctx
    /**
     * Days are ISO date strings, so tomorrow is parsed from today, shifted by one day and written
     * back in the same form.
     */
    private val today = PlanCache.today()
    private val tomorrow = LocalDate.parse(today).plusDays(1).toString()

    @Before fun setUp() {
        // The phone acts as the admin user, whose stops the stops() helper reads from the server.
        Prefs(ctx).userId = server.admin.id
        // commit, unlike apply, writes synchronously, so the cleared preferences are on disk
        // before the test runs.
        ctx.getSharedPreferences("plan", 0).edit().clear().commit()
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        for (ch in listOf("plan", "visits")) ctx.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(ch, ch, NotificationManager.IMPORTANCE_LOW))
        // Forgets OnSite's remembered place, so an arrival in one test cannot leak into the next.
        leaveSite()
        // the start curtain only once a process: none here
        MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.set(null, true)
    }

    @After fun tearDown() = PlacesKit.forget()

    /**
     * leaveSite sits in the companion so it can run without a test instance. It clears OnSite's
     * private field by reflection.
     */
    companion object {
        /** OnSite remembers the place the phone is in for the process. */
        fun leaveSite() = OnSite::class.java.getDeclaredField("cur").apply { isAccessible = true }.set(OnSite, null)
    }

    /** The server's stops of [day] for me, in their order. */
    private fun stops(day: String = today) = synchronized(PlanRoutes.data(server.s)) { PlanRoutes.data(server.s).of(server.admin.id, day).map { it.name } }

    /** Base and places on the server, in the phone's list of places. */
    private fun places(vararg names: String) = names.mapIndexed { i, n -> kit.place(n, lat = 54.2 + i * 0.1) }
        .also { kit.place("Baza", "home", 54.1, 16.2); Remote.places(ctx) }

    /** Waits for [cond] (the server's data), running the main looper's messages. */
    private fun until(cond: () -> Boolean) = ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Lets a dialog that just opened settle (its window, its first frames). */
    private fun settle() {
        // With auto-advance off, the test steps the clock itself: five steps of 500 ms give 2.5 s
        // of frames, with the main looper drained after each step.
        ui.mainClock.autoAdvance = false
        repeat(5) { ui.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idle() }
        // Auto-advance is restored so later waits move the clock again.
        ui.mainClock.autoAdvance = true
    }

    /**
     * open_plan starts the app on the plan tab. plan_day is added only when a day is given;
     * without it, today's plan shows, as addRemoveOptimiseAndArrive relies on.
     */
    private fun open(day: String? = null) = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)
        .putExtra("open_plan", true).apply { if (day != null) putExtra("plan_day", day) })

    @Test fun planShowsTheDayFromTheIntentAndChangesDay() {
        // Ferma A sits at 54.2, 16.2 and Ferma B at 54.3, 16.2, while the base is at 54.1, 16.2.
        // Tomorrow's single stop is therefore 0.2° of latitude from the base, and the plan shows
        // 29 km both out and back.
        val (a, b) = places("Ferma A", "Ferma B")
        PlanApi.add(ctx, today, a.id); PlanApi.add(ctx, tomorrow, b.id)
        open(tomorrow)
        kit.see("Ferma B"); kit.see("Baza", sub = true); kit.see("Wyjazd z domu o 08:00")
        kit.see("dojazd 29 km", sub = true); kit.see("Powrót 29 km", sub = true)
        kit.click("Dziś")
        kit.see("Ferma A"); kit.gone("Ferma B")
        // navigating to the next stop; on a phone with no navigation app, the map apps' fallback
        kit.clickIcon("Nawiguj")
        // The first tap starts navigation to the day's first stop, Ferma A at 54.2,16.2.
        assertEquals("google.navigation:q=54.2,16.2", shadowOf(ctx as Application).nextStartedActivity.data.toString())
        // checkActivities(true) makes Robolectric reject intents that no activity handles. The
        // second tap therefore finds no app and must end in the fallback's toast.
        shadowOf(ctx as Application).checkActivities(true)
        kit.clickIcon("Nawiguj")
        until { ShadowToast.getTextOfLatestToast() == "Brak aplikacji z mapami" }
    }

    @Test fun addRemoveOptimiseAndArrive() {
        val (a, b, c) = places("Ferma A", "Ferma B", "Ferma C")
        // C and A are added first, so B's later add appends it: C, A, B.
        PlanApi.add(ctx, today, c.id); PlanApi.add(ctx, today, a.id)
        open()
        kit.see("Ferma C")
        kit.click("+ Obiekt")
        settle()
        kit.click("Ferma B")
        until { stops() == listOf("Ferma C", "Ferma A", "Ferma B") }
        // The suggested route gives A, B, C, the order of the places going outward from the base
        // at 54.1.
        kit.click("Trasa sugerowana")
        until { stops() == listOf("Ferma A", "Ferma B", "Ferma C") }
        kit.see("Ferma C")
        // Removes the stop whose delete icon comes first on screen, after the confirming tap
        // below.
        ui.onAllNodes(hasContentDescription("Usuń"))[0].performClick()
        kit.see("Usunąć z planu?"); kit.click("Usuń")
        // the tab shows the plan without the removed stop before its first stop is tapped
        until { stops().size == 2 && ui.onAllNodes(hasContentDescription("Jestem u klienta")).fetchSemanticsNodes().size == 2 }
        // Tapping the first Jestem u klienta icon marks an arrival, which the server stores as
        // arrivedAt.
        ui.onAllNodes(hasContentDescription("Jestem u klienta"))[0].performClick()
        until { PlanRoutes.data(server.s).stops.any { it.arrivedAt != null } }
    }

    @Test fun reorderStopsByDragging() {
        val (a, b, c) = places("Ferma A", "Ferma B", "Ferma C")
        listOf(a, b, c).forEach { PlanApi.add(ctx, today, it.id) }
        open()
        kit.see("Ferma C")
        val name = { n: String -> ui.onAllNodes(androidx.compose.ui.test.hasText(n))[0].fetchSemanticsNode().boundsInRoot }
        val first = name("Ferma A")
        // The gap between the tops of A's and B's names is used as the row height for the drag.
        val row = name("Ferma B").top - first.top
        // the handle: 48 dp left of the name, in the same row; a long press, then down by three rows in small
        // moves (the app's row step is the first visible row, the taller head card: this takes it past the last)
        ui.onRoot().performTouchInput {
            // The press starts 24 dp left of the name, on the handle, and is held 1000 ms so the
            // long press starts the drag.
            down(Offset(first.left - 24.dp.toPx(), first.center.y)); advanceEventTime(1000)
            // Thirty moves of a tenth of a row, 20 ms apart, add up to three rows, taking A past
            // C.
            repeat(30) { moveBy(Offset(0f, row / 10)); advanceEventTime(20) }
            up()
        }
        // A dragged past both others leaves B, C, A.
        until { stops() == listOf("Ferma B", "Ferma C", "Ferma A") }
    }

    @Test fun copyThePlanFromAnotherDay() {
        val (a, b) = places("Ferma A", "Ferma B")
        // Stops are placed three days back, so the copy has to come from a day other than today.
        val before = LocalDate.parse(today).minusDays(3).toString()
        PlanApi.add(ctx, before, a.id); PlanApi.add(ctx, before, b.id)
        open()
        kit.click("Skopiuj z innego dnia…"); settle()
        // The source day is picked by its stop count, matched as a substring of its row.
        kit.click("2 obiekty", sub = true)
        // The copy keeps the source day's order, A then B.
        until { stops() == listOf("Ferma A", "Ferma B") }
        kit.see("Ferma B")
    }

    @Test fun shareAStopWithATeammate() {
        val (a) = places("Ferma A")
        val team = kit.teamOfMine("Brygada")
        // Ola is added to the team as a member; the teammate list is expected to show her name.
        val ola = server.s.addUser("Ola").also { team.members[it.id] = "member" }
        PlanApi.add(ctx, today, a.id)
        open()
        kit.click("Ferma A", sub = true)
        kit.click("Wspólny z…")
        // the dialog asks the server for the stop's team
        until { settle(); ui.onAllNodes(androidx.compose.ui.test.hasText("Ola")).fetchSemanticsNodes().isNotEmpty() }
 // onNode needs exactly one toggleable node, which the test expects to be Ola's.
 ui.onNode(isToggleable()).performClick(); kit.click("Zapisz")
        val data = PlanRoutes.data(server.s)
        // Sharing puts the stop into Ola's plan for today on the server.
        until { synchronized(data) { data.of(ola.id, today).map { it.name } == listOf("Ferma A") } }
        kit.see("Ola")
        // The phone's copy of the stop carries the team's id.
        assertEquals(team.id, PlanApi.get(ctx, today).stops[0].teamId)
    }

    @Test fun addAPlaceToTodaysPlanFromItsDetails() {
        places("Ferma A")
        // kit.open lands on the places tab, and Ferma A is opened from the list.
        kit.open().click("Ferma A")
        kit.click("Do planu")
        kit.see("W planie")
        assertEquals("„Ferma A” w dzisiejszym planie dnia", ShadowToast.getTextOfLatestToast())
        // stops() is read without waiting, so the add has already reached the server when the
        // toast is up.
        assertEquals(listOf("Ferma A"), stops())
    }

    @Test fun autoPinPinsTodaysOpenStopsAndUnpinsVisitedOnes() {
        val (a, b) = places("Ferma A", "Ferma B")
        Prefs(ctx).autoPinPlan = true
        PlanApi.add(ctx, today, a.id); PlanApi.add(ctx, today, b.id); PlanApi.add(ctx, tomorrow, b.id)
        // With auto-pin on, each add for today pins its place in add order. Tomorrow's stop for B
        // adds no second pin.
        assertEquals(listOf(a.id, b.id), Prefs(ctx).pinnedPlaces)
        // Leaving A unpins it, leaving only B.
        PlanHooks.onExit(ctx, a.id)
        assertEquals(listOf(b.id), Prefs(ctx).pinnedPlaces)
        // Turning the setting off and syncing removes the plan's pins. Nothing was pinned by hand,
        // so the list ends empty.
        Prefs(ctx).autoPinPlan = false; AutoPin.sync(ctx)
        assertEquals(emptyList<Int>(), Prefs(ctx).pinnedPlaces)
    }

    @Test fun ongoingNotificationShowsTheNextStopAndOpensThePlan() {
        val (a, b) = places("Ferma A", "Ferma B")
        PlanApi.add(ctx, today, a.id); PlanApi.add(ctx, today, b.id)
        // The adds alone post the ongoing notification; no activity is running yet.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(PlanNotif.ID)
        assertEquals("Następny: Ferma A", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility)
        // The big text ends with visited stops over all stops, 0 of 2, and then the stop after the
        // next one.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("0/2 zaliczone\nPotem: Ferma B"))
        // Launching with the notification's saved intent opens the plan tab on today's plan.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        kit.see("Ferma B"); kit.see("Wyjazd z domu o 08:00")
    }

    @Test fun arrivingAndLeavingSetTheStatusTheEtaOfTheNextAndAskToNavigateOn() {
        val (a, b) = places("Ferma A", "Ferma B")
        val team = kit.teamOfMine("Brygada")
        val ola = server.s.addUser("Ola").also { team.members[it.id] = "member" }
        PlanApi.add(ctx, today, a.id)
        val sb = PlanApi.add(ctx, today, b.id).stops[1]
        // Stop B is shared with Ola under the team; the last check reads this stop's live flag and
        // eta.
        PlanApi.update(ctx, sb.id, JSONObject().put("shared_with", JSONArray(listOf(ola.id))).put("team_id", team.id))
        // reset clears VisitWatch's stored state, so the two updates below start from nothing.
        val w = VisitWatch(ctx).apply { reset() }
        val now = System.currentTimeMillis()
        // The first location, 54.0, 16.0, lies outside Ferma A, and the next one, a second later,
        // is at A. This move from outside to inside is what triggers the arrival.
        w.onFix(54.0, 16.0, 5f, now) { true }
        w.onFix(a.lat, a.lon, 5f, now + 1000) { true }
        val data = PlanRoutes.data(server.s)
        until { synchronized(data) { data.stops.first { it.placeId == a.id }.arrivedAt != null } }
        // onExit returns false here, but it still marks A visited and posts prompt 7598, which
        // names the next stop.
        assertFalse(PlanHooks.onExit(ctx, a.id))
        until { synchronized(data) { data.stops.first { it.placeId == a.id }.visitedAt != null } }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals("Nawigować dalej?", nm.getNotification(7598).extras.getString(Notification.EXTRA_TITLE))
        assertTrue(nm.getNotification(7598).extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Następny w planie: Ferma B"))
        // The ongoing notification moves on to Ferma B.
        assertEquals("Następny: Ferma B", nm.getNotification(PlanNotif.ID).extras.getString(Notification.EXTRA_TITLE))
        // A location update after leaving A makes the hooks report B as live with an ETA.
        PlanHooks.onFix(ctx, Location("gps").apply { latitude = a.lat; longitude = a.lon; accuracy = 5f })
        until { synchronized(data) { data.stops.first { it.id == sb.id }.let { it.live && it.eta != null } } }
    }

    @Test fun onSiteReportsThePlaceThePhoneIsIn() {
        val (a) = places("Ferma A")
        // An 80 m accuracy gives null, while at 10 m feed returns Ferma A.
        assertEquals(null, OnSite.feed(ctx, a.lat, a.lon, 80f))
        assertEquals(a.id, OnSite.feed(ctx, a.lat, a.lon, 10f)?.id)
        // current returns the remembered place without a new location update.
        assertEquals(a.id, OnSite.current(ctx)?.id)
    }
}
