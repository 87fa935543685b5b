package pl.solrerio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.DataRoutes

/** The app shell's jobs through MainActivity, against the team-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShellTest {
    @get:Rule val server = TestServer()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** MainActivity and AppLock keep per-process flags; each test starts as a new process. */
    @Before
    fun freshProcess() {
        MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, false)
        AppLock::class.java.getDeclaredField("coldChecked").apply { isAccessible = true }.setBoolean(null, false)
        AppLock.locked = false
    }

    private fun lines() = Phone.text().lines()

    /** The dialog's confirm button, whose label the first commit leaves blank. */
    private fun confirm() = Phone.click(Phone.tree().last { it.second.trim().matches(Regex("\\[#\\d+ przycisk[^]]*]")) }.second.trim().substringAfter("[").substringBefore(" "))

    private fun newInvite(name: String) = AdminRoutes.invite(server.s, server.s.addUser(name)).code

    @Test
    fun splashOnceThenMainScreen() {
        val ctl = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        fun splash() = Phone.tree().any { (n, _) ->
            n.config.contains(SemanticsActions.OnClick) && !n.config.contains(SemanticsProperties.Text) &&
                n.size == n.root!!.semanticsOwner.rootSemanticsNode.size
        }
        assertTrue(splash())
        Phone.settle(2_500)
        assertFalse(splash())
        assertTrue("[#1 przycisk (wybrany)] Przejazdy" in lines())
        ctl.recreate()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(splash())
    }

    @Test
    fun joinsByNomtraLink() {
        Prefs(ctx).token = ""
        val code = newInvite("ala")
        Phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse("nomtra://join?server=${server.s.url}/&code=$code")))
        assertTrue(lines().any { it.endsWith("= \"${server.s.url}/join#$code\"") })
        confirm()
        val p = Prefs(ctx)
        assertEquals(server.s.url, p.serverUrl)
        assertEquals("ala", server.s.tokens[p.token]?.name)
        assertEquals("ala", p.userName)
        assertFalse(p.isAdmin)
        assertFalse(lines().contains("Dołącz z zaproszenia"))
    }

    @Test
    fun malformedOrUnknownInviteShowsItsErrorAndABareCodeJoins() {
        Prefs(ctx).token = ""
        Phone.launch()
        Phone.click("Więcej")
        Phone.click("Dołącz z zaproszenia")
        Phone.type("Link albo kod", "ab!")
        assertTrue("To nie wygląda na zaproszenie." in lines())
        assertTrue(Phone.tree().last().second.contains("(nieaktywny)"))
        Phone.type("Link albo kod", "zzzz 9999")
        confirm()
        assertTrue("nieznane albo już użyte zaproszenie" in lines())
        Phone.type("Link albo kod", newInvite("ola").lowercase())
        confirm()
        assertEquals("ola", server.s.tokens[Prefs(ctx).token]?.name)
    }

    @Test
    fun tabsSubpagesAndEachIntentFlagOpenTheirScreenOnce() {
        val ctl = Phone.launch()
        Phone.click("Lokalizacje")
        assertTrue("Lokalizacje" in lines())
        Phone.click("Więcej")
        Phone.click("Dziennik zdarzeń")
        assertTrue("Dziennik zdarzeń" in lines() && "[#1 przycisk (nieaktywny)] Kopiuj" in lines())
        ctl.get().onBackPressedDispatcher.onBackPressed(); Phone.settle()
        assertTrue("Więcej" in lines() && "[#4 przycisk] Dołącz z zaproszenia" in lines())
        for ((extra, title) in listOf("open_places" to "Lokalizacje", "open_mileage" to "Kilometrówka",
            "open_feedback" to "Zgłoszenia", "open_plan" to "Plan dnia", "marker_client_id" to "Zadania")) {
            Phone.click("Przejazdy")
            val i = Intent(ctx, MainActivity::class.java)
            if (extra == "marker_client_id") i.putExtra(extra, "c1") else i.putExtra(extra, true)
            ctl.newIntent(i); Phone.settle()
            assertTrue(title, title in lines())
            Phone.click("Przejazdy")
            ctl.pause().resume(); Phone.settle()
            assertTrue(title, "Przejazdy" in lines() && title !in lines())
        }
    }

    @Test
    fun appLockCoversTheScreenWhenOnAndUnlocks() {
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val ctl = Phone.launch()
        Phone.click("Więcej")
        Phone.click("Zablokuj aplikację")
        assertTrue(Prefs(ctx).biometricLock)
        ctl.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        ctl.restart().start().resume(); Phone.settle()
        assertTrue(AppLock.locked && "[#1 przycisk] Odblokuj" in lines())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Phone.settle()
        assertFalse(AppLock.locked || lines().any { it.endsWith("Odblokuj") })
    }

    @Test
    fun eventLogShowsCopiesSendsAndClears() {
        EventLog.add(ctx, "Start nagrywania (próba)")
        Phone.launch()
        Phone.click("Więcej")
        Phone.click("Dziennik zdarzeń")
        assertTrue("Start nagrywania (próba)" in lines())
        Phone.click("Kopiuj")
        assertTrue(ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.endsWith("  Start nagrywania (próba)"))
        Phone.click("Wyślij")
        assertTrue(DataRoutes.deviceLogs(server.s).values.single().events.any { it.second == "Start nagrywania (próba)" })
        Phone.click("Wyczyść")
        assertTrue(lines().any { it.startsWith("Dziennik jest pusty.") })
    }
}
