/*
 * Runs the mileage rules under Robolectric against TestServer. It covers a week report built from
 * two monthly reports, odometer candidates picked from recognised text with heights, the
 * visit-purpose notification from VisitWatch, retries of buffered visits in VisitStore, and the
 * off-days switch in VehiclesEditor. The rule orders make the server the outermost rule, set up
 * first and torn down last, with ComposeHost inside it and the compose rule innermost. ctx is a
 * getter, so every use reads the server's current context.
 */
package pl.solrerio.app

import android.app.Application
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the mileage jobs rest on: week periods, odometer candidates, when a visit is asked about, the visit buffer, the off-days switch. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class MileageRulesTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val host = ComposeHost()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()
    private val ctx get() = server.ctx

    /**
     * Builds a row whose odometer starts at 100 and ends at 100 plus odoKm. A null odoKm leaves
     * start, end and distance all null, so the row lacks a reading.
     */
    private fun row(id: String, date: String, odoKm: Double?, gpsKm: Double, endSrc: String = "manual") =
        MileageRow(id, id, listOf(id), 1, date, "08:00", "09:00", "A", "B", "gps", "business",
            odoKm?.let { 100.0 }, odoKm?.let { 100.0 + it }, odoKm, gpsKm, "manual", endSrc)

    /**
     * The report's own totals are all zero, so any sum the week shows must come from its rows.
     */
    private fun report(month: String, vararg rows: MileageRow) =
        MileageReport(month, rows.toList(), 0.0, 0.0, 0, 0, null, null, false, 0.0, 0.0, 0, plates = listOf("WA1"))

    @Test
    fun aWeekTakesItsDaysFromBothMonthsAndSumsThemAgain() {
        val w = weekReport(listOf(
            report("2026-10", row("a", "2026-10-25", 5.0, 6.0), row("b", "2026-10-26", 10.0, 11.0), row("c", "2026-10-31", null, 7.0)),
            report("2026-11", row("d", "2026-11-01", 20.0, 19.0, endSrc = "gps"), row("e", "2026-11-02", 1.0, 1.0)),
        ), LocalDate.parse("2026-10-26"))
        // The week runs seven days, Monday 26 October to Sunday 1 November. Row a (the Sunday
        // before) and row e (the Monday after) drop out, while days from both months stay.
        assertEquals(listOf("b", "c", "d"), w.rows.map { it.id })
        // Odometer kilometres are 10 from b plus 20 from d; c has no reading.
        assertEquals(30.0, w.odoKm, 0.0)
        // GPS kilometres come from every row in the week: 11 + 7 + 19 = 37.
        assertEquals(37.0, w.gpsKm, 0.0)
        // Row c, with no odometer reading, is the missing one.
        assertEquals(1, w.odoMissing)
        // Row d, whose end reading came from GPS, is the estimated one.
        assertEquals(1, w.odoEstimated)
        // only readings from the odometer itself are compared with GPS
        assertEquals(listOf(1, 10.0, 11.0), listOf(w.cmpRows, w.cmpOdoKm, w.cmpGpsKm))
        // The plates are carried over from the monthly reports.
        assertEquals(listOf("WA1"), w.plates)
    }

    @Test
    fun odometerCandidatesAreWholeNumbersOfTheTallestTextFirst() {
        // The expectation fixes four things. Candidates are ordered by text height (90, then 30,
        // then 10). The digit groups split by a space are joined into 123456, and the repeated
        // 123456 appears only once. The decimal, the clock time and the eight-digit number yield
        // no candidate.
        assertEquals(listOf(123456L, 42L, 7L),
            OdoScan.candidates(listOf("TRIP 12.5 km 12:30" to 20, "123 456" to 90, "42 7" to 30, "12345678 123456" to 10)))
        // Text without digits gives an empty list.
        assertEquals(emptyList<Long>(), OdoScan.candidates(listOf("km/h" to 50)))
    }

    /**
     * Reads the posted notifications through Robolectric's shadow of the notification manager and
     * keeps those with the visit-purpose title.
     */
    private fun asked(): List<Notification> = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Cel wizyty" }

    @Test
    fun aVisitIsAskedAboutAfterFiveMinutesOnABusinessTripOncePerDay() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PlacesKit(server, compose).place("Ferma", lat = 52.0, lon = 21.0)
        // Loads the place just created on the server so the watcher can match fixes against it.
        Remote.places(ctx)
        forgetOnSite()
        // Fix timestamps start at the current time and only move forward. Each visit continues
        // from where the previous one left the clock.
        var t = System.currentTimeMillis()
        val w = VisitWatch(ctx).apply { reset() }
        // A stay of [min] minutes at the farm, coming from 5 km away; the exit takes the 3 min OnSite needs.
        fun visit(min: Long, business: Boolean) {
            // Four fixes 0.05° of latitude north of the place, one second apart, set a position
            // outside before the arrival.
            repeat(4) { w.onFix(52.05, 21.0, 5f, t, { business }); t += 1_000 }
            // The arrival fix; after it the clock jumps by the length of the stay.
            w.onFix(52.0, 21.0, 5f, t, { business }); t += min * 60_000
            w.onFix(52.05, 21.0, 5f, t, { business })
            outsideFor3Min()
            // A fix just after the three outside minutes closes the stay.
            w.onFix(52.05, 21.0, 5f, t + 1, { business })
        }
        // A two-minute stay is below the five-minute threshold, so nothing is asked.
        visit(2, business = true)
        assertEquals(0, asked().size)
        // This stay is long enough, but the trip is not a business one.
        visit(6, business = false)
        assertEquals(0, asked().size)
        // The first qualifying stay posts exactly one question.
        visit(6, business = true)
        assertEquals(1, asked().size)
        // Clearing the notifications means any later count reflects only new posts.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        visit(10, business = true)
        // A second qualifying stay on the same day asks nothing.
        assertEquals(0, asked().size)
    }

    @Test
    fun bufferedVisitsStayUntilTheServerTakesOrRefusesThem() {
        // The server answers in this order: two codes after which the visit must stay buffered,
        // then one that drops it.
        val codes = ArrayDeque(listOf(503, 429, 400))
        var bodies = 0
        // Each attempt must send a body marked append, and each attempt consumes the next code.
        server.s.post("/api/visits") { r -> bodies++; assertTrue(r.json().getBoolean("append")); r.error(codes.removeFirst(), "x") }
        val sp = ctx.getSharedPreferences("visits", 0)
        // commit writes synchronously, so the first flush already sees the one pending visit.
        sp.edit().putString("pending", JSONArray().put(org.json.JSONObject().put("day", "2026-12-01").put("place", "Ferma").put("purpose", "Serwis")).toString()).commit()
        VisitStore.flush(ctx)
        VisitStore.flush(ctx)
        // After a 503 and then a 429, the visit is still pending.
        assertEquals(1, JSONArray(sp.getString("pending", "[]")).length())
        VisitStore.flush(ctx)
        // The 400 removes the visit. The body count shows that each flush made exactly one
        // request.
        assertEquals(0, JSONArray(sp.getString("pending", "[]")).length())
        assertEquals(3, bodies)
    }

    @Test
    fun theOffDaysSwitchFlipsBackWhenTheServerRefuses() {
        var refused = 0
        // Every save of the vehicles fails with 500, and each attempt is counted.
        server.s.post("/api/vehicles") { r -> refused++; r.error(500, "nie teraz") }
        host.show { Column(Modifier.verticalScroll(rememberScrollState())) { VehiclesEditor() } }
        // the second of the three switches of that row group
        val switch = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Dni wolne – przejazdy prywatne")))[1]
        // The switch must start on; the click turns it off.
        switch.assert(isOn()).performScrollTo().performClick()
        // The wait passes only once the single refused request has happened and the switch shows
        // on again.
        compose.waitUntil(10_000) { refused == 1 && runCatching { switch.assert(isOn()) }.isSuccess }
        // The stored setting stays unchanged after the refused save.
        assertEquals(true, Remote.offdayPrivate(ctx))
    }
}
