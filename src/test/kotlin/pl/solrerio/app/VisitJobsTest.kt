package pl.solrerio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.RemoteInput
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.TripRoutes
import pl.solrerio.stub.Visit

/** OnSite remembers the place it last saw for the process: a test starts with none. */
internal fun forgetOnSite() = listOf("cur" to null, "outSince" to 0L, "lastFixTime" to 0L).forEach { (f, v) ->
    OnSite.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
}

/** OnSite times a stay outside a place on the clock: this one began more than 3 minutes ago. */
internal fun outsideFor3Min() = OnSite.javaClass.getDeclaredField("outSince").apply { isAccessible = true }
    .setLong(null, System.currentTimeMillis() - OnSite.EXIT_MS - 1_000)

/** What follows a trip: the visit-purpose question on leaving a place, the odometer prompt and the evening hint. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class VisitJobsTest {
    // Order 0 makes the server the outer rule: it is set up before the compose rule and torn down
    // after it.
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val road = Road(server)
    // A getter, so each use reads the server's context again.
    private val ctx get() = server.ctx

    @Before fun setUp() = road.setUp()
    @After fun tearDown() = road.tearDown()

    private fun notification(title: String): Notification {
        // The wait polls until some posted notification has exactly this title.
        road.until("powiadomienie $title") { shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        // When several notifications share the title, the first one is used.
        return shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    @Test
    fun leavingAPlaceOnABusinessTripAsksForTheVisitPurpose() {
        PlacesKit(server, compose).place("Ferma Nowak", lat = 52.0, lon = 21.0)
        // purposes of earlier visits: their use counts order the suggestions
        TripRoutes.visits(server.s) += Visit(server.admin.id, "2026-11-02", "Sklep", "Odbiór jaj, Serwis")
        // With these two visits "Serwis" is counted twice and "Odbiór jaj" once, which gives the
        // order checked below.
        TripRoutes.visits(server.s) += Visit(server.admin.id, "2026-11-03", "Sklep", "Serwis")
        Remote.places(ctx)
        // The place seen in an earlier test must not be taken as the current one.
        forgetOnSite()
        TrackingService.start(ctx, "manual", category = "business"); road.serve()
        road.drive(3, stepM = 5.0)
        // away from the farm for more than 3 minutes
        road.lat += 0.01; road.drive(2)
        // `outSince` is set to now minus `EXIT_MS` minus 1 s, so the next fixes already count as a
        // stay outside longer than the exit time.
        outsideFor3Min()
        road.drive(2)
        val n = notification("Cel wizyty")
        // The activity is started with the intent that the notification's content `PendingIntent`
        // holds, as tapping the notification would.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Serwis")).fetchSemanticsNodes().isNotEmpty() }
        // Purposes are ranked by use count: "Serwis" 2, "Odbiór jaj" 1. At most 6 are returned.
        assertEquals(listOf("Serwis", "Odbiór jaj"), Purposes.top(ctx, 6))
        compose.onNodeWithText("Serwis").performClick()
        compose.onNodeWithText("Zapisz").performClick()
        road.until("cel na serwerze") { TripRoutes.visits(server.s).any { it.place == "Ferma Nowak" } }
        val v = TripRoutes.visits(server.s).first { it.place == "Ferma Nowak" }
        assertEquals("Serwis", v.purpose)
        // The visit is recorded for today's date in the Europe/Warsaw zone.
        assertEquals(java.time.LocalDate.now(ZoneId.of("Europe/Warsaw")).toString(), v.day)
    }

    @Test
    fun afterATripTheOdometerPromptAndTheEveningHint() {
        OdoAsk.setMode(ctx, "each")
        // The evening hint is off for the first trip and turned on again before the evening part.
        Prefs(ctx).eveningHint = false
        TrackingService.start(ctx, "manual", category = "business"); road.serve()
        road.drive(12)
        TrackingService.stop(ctx); road.serve()
        // The answer typed in the notification waits for the trip to reach the server.
        val odo = notification("Stan licznika?")
        val fill = Intent()
        // The intent is filled with the typed text the way the system fills it when a user replies
        // from the notification.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(odo.actions[0].remoteInputs[0].resultKey).build()), fill, Bundle().apply { putCharSequence("km", "45120") })
        // `road.idle()` runs the looper so that the broadcast from the action intent is handled.
        odo.actions[0].actionIntent.send(ctx, 0, fill); road.idle()
        // Each poll uploads again, until the only trip on the server has `odoEnd` equal to
        // 45120.0.
        road.until("jazda z licznikiem na serwerze") { road.upload(); DataRoutes.trips(server.s).values.singleOrNull()?.odoEnd == 45120.0 }

        // A business trip begun at 20:00 on a working day: "Prywatny?" with its two buttons.
        val start = LocalDateTime.parse("2026-12-16T20:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Prefs(ctx).eveningHint = true
        // The session is created locally and `server.trip` gives the server the same trip;
        // `maybeAsk` then judges the trip by id "ev".
        Db.get(ctx).createSession("ev", start, "manual", null, "business")
        server.trip("ev", "2026-12-16T20:00", 30, 12.0)
        EveningHint.maybeAsk(ctx, "ev")
        notification("Prywatny?")
        // The evening notification for a session is posted under id `"evening_" + sessionId`
        // hashed, here `"evening_ev".hashCode()`.
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification("evening_ev".hashCode())
            .actions.first { it.title == "Prywatny" }.actionIntent.send(); road.idle()
        road.until("prywatny na serwerze") { DataRoutes.trips(server.s).getValue("ev").category == "private" }
        // The answer must change the category both on the server and in the local database.
        assertEquals("private", Db.get(ctx).session("ev")!!.category)
    }
}
