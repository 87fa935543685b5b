/*
 * Unit tests for the rules under the dashboard screens: update version checks, update
 * notifications, trash labels, storm alerts, dashboard errors and the snake game. Most call the
 * app's objects directly against the TestServer stub and read Prefs or the NotificationManager
 * shadow. The snake checks drive SnakeGame with no stub at all.
 */
package pl.solrerio.app

import android.app.Application
import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.solrerio.stub.PlacesRoutes
import org.json.JSONObject

/** The rules under the dashboard, updates, trash, storm alerts and the snake. */
@RunWith(RobolectricTestRunner::class)

class DashRulesTest {
    @get:Rule val server = TestServer()
    private val ctx get() = server.ctx

    @Test
    fun updateIsOfferedOnlyForANewerVersionCode() {
        // no version file: no update and no error
        assertNull(Updater.check(ctx))
        // The installed build's version code; the stub's offers are set relative to it.
        val mine = Updater.currentCode(ctx)
        server.s.latestAppCode = mine; server.s.latestAppName = "1.0"; server.s.latestAppNotify = "loud"
        // An offer equal to the installed code is not an update. Its code is still stored in
        // Prefs.
        assertNull(Updater.check(ctx))
        assertEquals(mine, Prefs(ctx).latestAppCode)
        // an unknown notify level is quiet
        assertEquals("quiet", Prefs(ctx).latestAppNotify)
        server.s.latestAppCode = mine + 1; server.s.latestAppName = "1.1"; server.s.latestAppNotify = "important"
        // One code higher is offered, with its name and its notify level kept as sent.
        val u = Updater.check(ctx)!!
        assertEquals(mine + 1 to "1.1", u.code to u.name)
        assertEquals("important", u.notify)
    }

    @Test
    fun updateNotificationIsNotQuietAndAtMostOnceADay() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val newer = Updater.currentCode(ctx) + 1
        // A quiet level posts nothing, and neither does an offer below the installed code.
        UpdateNotify.notify(ctx, newer, "1.1", "quiet")
        UpdateNotify.notify(ctx, newer - 1, "1.0", "important")
        assertEquals(0, nm.allNotifications.size)
        UpdateNotify.notify(ctx, newer, "1.1", "normal")
        // The second newer offer falls on the same day, so only the 1.1 notification remains.
        UpdateNotify.notify(ctx, newer + 1, "1.2", "important")
        assertEquals("Nowa wersja aplikacji 1.1", nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun trashLabelsCountTheDaysLeft() {
        // Zero days reads as expiring today; 1 and 29 take the singular and plural forms.
        assertEquals("wygasa dziś", daysLeftLabel(0))
        assertEquals("został 1 dzień", daysLeftLabel(1))
        assertEquals("zostało 29 dni", daysLeftLabel(29))
        assertEquals("Dyżur", trashKindLabel("duty"))
        // An unknown kind is shown as it was given.
        assertEquals("inne", trashKindLabel("inne"))
    }

    @Test
    fun stormAlertIsNotifiedOncePerPlaceDayAndLevel() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val pd = PlacesRoutes.data(server.s)
        pd.places += PlacesRoutes.Place(pd.nextId++, server.admin.id, server.admin.name, "Sad", "farm", 54.1, 16.2, 100)
        val storm = JSONObject().put("level", 2)
        pd.weather += PlacesRoutes.WeatherRecord(54.1, 16.2, JSONObject().put("storm", storm))
        StormAlert.check(ctx)
        // Checking twice at the same level on the same day must notify only once.
        StormAlert.check(ctx)
        assertEquals(1, nm.allNotifications.size)
        assertEquals(listOf("Sad: ⚡ możliwa burza"), StormAlert.status(ctx).alerts)
        storm.put("level", 3)
        // A higher level for the same place and day counts as a new alert.
        StormAlert.check(ctx)
        assertEquals(2, nm.allNotifications.size)
        // a failed check keeps the error for the status
        Prefs(ctx).serverUrl = pl.solrerio.stub.TeamServer().start().also { it.stop() }.url
        runCatching { StormAlert.check(ctx) }
        assertTrue(StormAlert.status(ctx).error != null)
    }

    @Test
    fun dashboardErrorUsesTheServersMessage() {
        server.s.get("/api/dashboard") { r -> r.error(503, "przerwa techniczna") }
        // The stub answers 503 with a message, and DashApi.load's exception must carry that
        // message.
        assertEquals("przerwa techniczna", runCatching { DashApi.load(ctx) }.exceptionOrNull()?.message)
    }

    @Test
    fun snakeTurnsEatsAndDies() {
        val g = SnakeGame(walls = false)
        // no turning back, at most two turns queued
        g.turn(-1 to 0)
        // Down and right are queued; the third turn is dropped, as at most two may wait.
        g.turn(0 to 1); g.turn(1 to 0); g.turn(0 to -1)
        val head = g.body.first()
        g.food = head + 16
        // The board is 16 cells wide, so head + 16 is the cell below, reached by the queued turn
        // down. step() returns 1 when food is eaten, growing the body to 5, scoring 1 and cutting
        // the tick to 171 ms.
        assertEquals(1, g.step())
        assertEquals(listOf(5, 1, 1), listOf(g.body.size, g.score, g.eaten))
        assertEquals(171L, g.tickMs)
        g.step()
        // The second queued turn, right, moves the head one cell: head + 17.
        assertEquals(head + 17, g.body.first())
        // without walls the board wraps; with walls the edge ends the game
        repeat(16) { g.step() }
        assertFalse(g.dead)
        val w = SnakeGame(walls = true)
        var r = 0
        repeat(10) { if (!w.dead) r = w.step() }
        // With walls, the snake runs into the edge within ten steps, and step() returns 2 when it
        // dies.
        assertEquals(2, r)
        assertTrue(w.dead)
        // the head into its own body
        val s = SnakeGame(walls = false)
        // Two cells at column 7 of rows 11 and 10 bend the tail back into the head's path.
        s.body.addLast(11 * 16 + 7); s.body.addLast(10 * 16 + 7)
        // Food at -1 lies off the board, so it cannot be eaten on this step.
        s.food = -1
        assertEquals(2, s.step())
    }
}
