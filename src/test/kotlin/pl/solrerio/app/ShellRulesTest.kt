/*
 * Tests invite parsing with parseInvite and the way MainActivity routes incoming intents into
 * PlanOpen, VisitAsk and its invite field. The Compose rule is handed to Phone.ui as the rule is
 * built, so Phone.settle and Phone.text can read the screen. The second test resets PlanOpen and
 * VisitAsk at its end, because they are shared objects that outlast the test instance.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the shell rests on: reading an invite, routing MainActivity's intents. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    @get:Rule val ui = createEmptyComposeRule().also { Phone.ui = it }
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun invitesAreReadFromEachForm() {
        // In the custom-scheme form, surrounding spaces and the server's trailing slash are
        // dropped.
        assertEquals(Invite("https://srv.pl", "AB12CD34"), parseInvite(" nomtra://join?server=https://srv.pl/&code=AB12CD34 ", ""))
        // The code may follow a # after a path ending in join, and only the scheme, host and port
        // are kept as the server.
        assertEquals(Invite("http://10.0.2.2:8080", "AB12CD34"), parseInvite("http://10.0.2.2:8080/any/join#AB12CD34", ""))
        assertEquals(Invite("https://srv.pl", "AB12CD34"), parseInvite("https://srv.pl/join?code=AB12CD34", ""))
        // A bare code with a space and lowercase letters is joined and uppercased, and the second
        // argument supplies the server without its slash.
        assertEquals(Invite("http://mine:1", "AB12CD34"), parseInvite("ab12 cd34", "http://mine:1/"))
        // With no server given, a bare code gets a default server.
        assertEquals("https://app-server.example", parseInvite("AB12CD34", "")?.server)
        // A missing code, invalid characters or blank input give null.
        assertNull(parseInvite("nomtra://join?server=https://srv.pl", ""))
        assertNull(parseInvite("https://srv.pl/join", ""))
        assertNull(parseInvite("ab!", ""))
        assertNull(parseInvite("   ", ""))
    }

    @Test
    fun intentsSetTheirSignalsOnceAndABadLinkKeepsTheEarlierInvite() {
        // The activity starts with an invite link, which the last check expects to stay in the
        // invite field.
        val ctl = org.robolectric.Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("nomtra://j?server=http://a.pl&code=AB12CD34"))).setup()
        // A blank plan_day reads as no day, while the plan is still asked to open.
        ctl.newIntent(Intent().putExtra("open_plan", true).putExtra("plan_day", " "))
        assertTrue(PlanOpen.req.value); assertNull(PlanOpen.day.value)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val visit = Intent().putExtra("visit_day", "2026-05-04").putExtra("visit_place", "Farma").putExtra("visit_place_id", 7).putExtra("visit_nid", 42)
        ctl.newIntent(visit)
        assertEquals(VisitReq("2026-05-04", "Farma", 7), VisitAsk.pending.value)
        // The visit extras are removed from the intent, and the notification whose id came in
        // visit_nid is cancelled.
        assertTrue(!visit.hasExtra("visit_day") && shadowOf(nm).getNotification(42) == null)
        // A link without a server is rejected, so the invite field keeps the earlier one, written
        // as server/join#code.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nomtra://j?code=ZZ")))
        Phone.settle()
        assertTrue(Phone.text().lines().any { it.endsWith("Link albo kod zaproszenia = \"http://a.pl/join#AB12CD34\"") })
        // Resets the shared signals, so no later test sees them set.
        VisitAsk.pending.value = null; PlanOpen.req.value = false
    }
}
