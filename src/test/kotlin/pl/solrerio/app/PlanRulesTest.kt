/*
 * Robolectric tests that drive the plan code through a TestServer rule and a Compose rule. Stops
 * are added, updated and ordered through PlanApi, GPS fixes are fed to OnSite, and the cached day
 * plan and its notification are read back. Each test starts from a cleared "plan" preferences
 * file, a granted notification permission, a created "plan" channel and PlanJobsTest.leaveSite(),
 * and ends with PlacesKit.forget(). The expected clock times and distances follow from the base
 * and the place that place() sets up.
 */
package pl.solrerio.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.IOException
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the plan jobs rest on: stop times and ETA, on-site entry and exit, today's plan cache, errors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlanRulesTest {
    /**
     * Order 0 makes the server rule the outer one, so ctx, which is read from it, is ready before
     * the Compose rule and any test code use it.
     */
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * Lazy, so the kit is only built inside a test, once both rules have been applied.
     */
    private val kit by lazy { PlacesKit(server, ui) }
    private val ctx get() = server.ctx
    /**
     * Taken once when the test instance is built; the cache test derives tomorrow and yesterday
     * from it.
     */
    private val today = PlanCache.today()
    /**
     * A getter, so each read takes the shadow of the notification manager from the current ctx.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        // commit rather than apply, so the cleared preferences are written before any test reads
        // the cache.
        ctx.getSharedPreferences("plan", 0).edit().clear().commit()
        shadowOf(ctx as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The "plan" channel is created before any test expects a plan notification to be shown.
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("plan", "plan", NotificationManager.IMPORTANCE_LOW))
        PlanJobsTest.leaveSite()
    }

    @After fun tearDown() = PlacesKit.forget()

    /** Base at 54.1 N and a place 0.1° (≈ 11 km, 14 min by road) north of it. */
    private fun place(name: String) = kit.place(name, lat = 54.2).also { kit.place("Baza", "home", 54.1, 16.2); Remote.places(ctx) }

    @Test fun stopTimesWaitLatenessAutoDepartureAndTheNotificationLine() {
        // add returns the day's plan, and its only stop's id is kept for the update and order
        // calls below.
        val id = PlanApi.add(ctx, today, place("Ferma A").id).stops[0].id
        var s = PlanApi.update(ctx, id, JSONObject().put("fixed_time", "10:00")).stops[0]
        // With the 14 minute drive, an arrival of 08:14 fits a departure at 08:00; the stop is
        // left at 11:00, one hour after the fixed 10:00.
        assertEquals("08:14" to "11:00", hm(s.arrive) to hm(s.leave))
        // Wait is the gap from arrival to the fixed time: 10:00 − 08:14 = 106 min, matched within
        // 0.5 min, so a fractional drive time shifts it slightly.
        assertEquals(105.5, s.waitMin, 0.5)
        assertEquals(false, s.late)
        // The notification line starts with the distance, the arrival, the fixed time and a 0/1
        // count for the single stop.
        assertTrue(nm.getNotification(PlanNotif.ID).extras.getString(Notification.EXTRA_TEXT)!!.startsWith("14 km · ok. 08:14 · na 10:00 · 0/1"))
        // A fixed time of 08:05 comes before the 08:14 arrival, so the stop turns late.
        s = PlanApi.update(ctx, id, JSONObject().put("fixed_time", "08:05")).stops[0]
        assertTrue(s.late)
        // "auto" ordering moves the departure so that the arrival meets the 08:05 fixed time
        // exactly.
        val p = PlanApi.order(ctx, today, listOf(id), "auto")
        assertEquals(Triple(true, "08:05", "08:05"), Triple(p.departAuto, p.departFor, hm(p.stops[0].arrive)))
        // 08:05 less the drive of about 14 minutes gives the 07:50 departure.
        assertEquals("07:50", p.depart)
        // dur writes 65 min as hours plus zero-padded minutes and drops the fraction of 14.4; hm
        // gives --:-- for null.
        assertEquals(listOf("1 h 05 min", "14 min", "--:--"), listOf(dur(65.0), dur(14.4), hm(null)))
    }

    @Test fun onSiteNeedsAnAccurateFixToEnterAndThreeMinutesOutsideToLeave() {
        val a = place("Ferma A")
        // At the place itself, a fix with 80 m accuracy does not enter it, but one with 20 m does.
        assertNull(OnSite.feed(ctx, a.lat, a.lon, 80f))
        assertEquals(a.id, OnSite.feed(ctx, a.lat, a.lon, 20f)?.id)
        val far = a.lat + 0.01   // ≈ 1,1 km
        // Moving away keeps the place current, because leaving needs time spent outside.
        assertEquals(a.id, OnSite.feed(ctx, far, a.lon, 10f)?.id)
        // three minutes pass with the phone outside; an inaccurate fix changes nothing
        OnSite::class.java.getDeclaredField("outSince").apply { isAccessible = true }.setLong(OnSite, System.currentTimeMillis() - OnSite.EXIT_MS)
        // With outSince set back by EXIT_MS, a fix with 60 m accuracy is still too coarse to end
        // the visit.
        assertEquals(a.id, OnSite.feed(ctx, far, a.lon, 60f)?.id)
        // An accurate fix outside after EXIT_MS ends the visit, records lastExitAt and leaves
        // current() with nothing.
        assertNull(OnSite.feed(ctx, far, a.lon, 10f))
        assertTrue(OnSite.lastExitAt > 0)
        assertNull(OnSite.current(ctx))
    }

    @Test fun theCacheKeepsOnlyTodaysPlanAndLocalMarksCountAsDone() {
        val a = place("Ferma A")
        val tomorrow = LocalDate.parse(today).plusDays(1).toString()
        // A plan added for tomorrow leaves today's cache empty.
        PlanApi.add(ctx, tomorrow, a.id)
        assertNull(PlanCache.today(ctx))
        val id = PlanApi.add(ctx, today, a.id).stops[0].id
        assertEquals(listOf(id), PlanCache.today(ctx)!!.stops.map { it.id })
        assertEquals("Następny: Ferma A", nm.getNotification(PlanNotif.ID).extras.getString(Notification.EXTRA_TITLE))
        // A local "vis_" mark counts the only stop as done, and with nothing next the plan
        // notification is removed.
        PlanCache.markLocal(ctx, "vis_$id"); PlanNotif.update(ctx)
        assertNull(nm.getNotification(PlanNotif.ID))
        // after midnight yesterday's cache reads as none
        ctx.getSharedPreferences("plan", 0).edit().putString("day", LocalDate.parse(today).minusDays(1).toString()).commit()
        assertNull(PlanCache.today(ctx))
    }

    @Test fun theServersErrorBecomesTheMessage() {
        // The server's error text becomes the exception message; where it gives none, the message
        // is the status, as "HTTP 400".
        assertEquals("nie ma takiego przystanku", runCatching { PlanApi.delete(ctx, 99) }.exceptionOrNull()?.message)
        assertEquals("HTTP 400", runCatching { PlanApi.days(ctx, "wczoraj") }.exceptionOrNull()?.message)
        // A failed status update reaches the caller as an IOException.
        assertTrue(runCatching { PlanApi.status(ctx, 99, JSONObject().put("visited", true)) }.exceptionOrNull() is IOException)
    }
}
