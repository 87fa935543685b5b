/*
 * Drives the app shell end to end under Robolectric. Each test starts MainActivity, mostly through
 * the Phone helpers, and acts on the Compose UI through the text lines Phone renders from the
 * semantics tree. It then checks the outcome in Prefs, in WorkManager, in per-process singletons
 * or in the TestServer's route data. Controls are addressed by their visible text, or by the "#N"
 * number that control() lifts from a tree line when a button or switch has no text of its own.
 * freshProcess runs both before and after every test, so no test sees the static flags or UI state
 * an earlier one left.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.ShellRoutes
import pl.solrerio.stub.Team

/** The app shell's jobs through MainActivity, against the team-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ShellTest {
    @get:Rule val server = TestServer()
    /**
     * Phone.ui is set to this rule while the field is built, so every Phone helper (launch, click,
     * tree, settle) drives the compose rule this class owns; it has to be set before the first
     * Phone call.
     */
    @get:Rule val ui = createEmptyComposeRule().also { Phone.ui = it }
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** MainActivity, AppLock and the UI state keep per-process values; each test starts as a new process and leaves none. */
    @Before @After
    fun freshProcess() {
        // splashShown and coldChecked are private statics, so they are cleared by reflection;
        // without this a later test would skip the splash or the cold-start lock check because an
        // earlier test had already set them.
        MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, false)
        AppLock::class.java.getDeclaredField("coldChecked").apply { isAccessible = true }.setBoolean(null, false)
        AppLock.locked = false
        UiState.apply { scheme = null; schemeSet = false; sunMode = null; wallpaperColors = null }
        StatusSheetState.open = false
    }

    /** A text on screen, alone or as a control's label. */
    private fun shows(t: String) = Phone.text().lines().any { it == t || it.endsWith("] $t") }

    /** The number (#N) of the last control whose line matches [line]. */
    private fun control(line: Regex) = Phone.tree().last { it.second.trim().matches(line) }.second.trim().substringAfter("[").substringBefore(" ")

    /** The dialog's confirm button, whose label the first commit leaves blank. */
    private fun confirm() = Phone.click(control(Regex("\\[#\\d+ przycisk[^]]*]")))

    /**
     * Adds a new user on the server and returns the code of an invite issued for that user.
     */
    private fun newInvite(name: String) = AdminRoutes.invite(server.s, server.s.addUser(name)).code

    @Test
    fun startRunsAppOnCreateAndShowsTheSplashOnceThenTheMainScreen() {
        // No activity has started at this point: the notification channels and the periodic upload
        // work checked here come from the application's own start, which Robolectric runs before
        // each test.
        val channels = ctx.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("tracking", "updates", "markers", "plan", "storms", "team", "feedback", "visits")))
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("upload-periodic").get().isNotEmpty())
        // Built directly and settled only 200 ms, so the splash is still up when splash() is first
        // checked.
        val ctl = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle(200)
        // The splash is recognised as a clickable node without text whose size equals the root
        // semantics node, that is, a tap target covering the whole screen.
        fun splash() = Phone.tree().any { (n, _) ->
            n.config.contains(SemanticsActions.OnClick) && !n.config.contains(SemanticsProperties.Text) &&
                n.size == n.root!!.semanticsOwner.rootSemanticsNode.size
        }
        assertTrue(splash())
        // 2.5 s later the splash is gone, and the trips tab "Przejazdy" is marked as the selected
        // one.
        Phone.settle(2_500)
        assertFalse(splash())
        assertTrue(Phone.text().lines().any { it.endsWith(" (wybrany)] Przejazdy") })
        // recreate keeps the process, so splashShown stays true and the splash does not come back;
        // this is the "once" in the test's name.
        ctl.recreate()
        Phone.settle(200)
        assertFalse(splash())
    }

    @Test
    fun joinsByNomtraLink() {
        // An empty token means signed out, so the join link leads to the join dialog.
        Prefs(ctx).token = ""
        val ala = server.s.addUser("ala")
        // ala is placed in team 1 before the join, so the team list the app receives with the join
        // can be checked below.
        AdminRoutes.teams(server.s) += Team(1, "Brygada").also { it.members[ala.id] = "member" }
        val code = AdminRoutes.invite(server.s, ala).code
        // The link carries the server URL with a trailing slash and the code as query parameters;
        // the dialog's field must show them as "<server>/join#<code>", and serverUrl is later
        // stored without the slash.
        Phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse("nomtra://join?server=${server.s.url}/&code=$code")))
        assertTrue(Phone.text().lines().any { it.endsWith("= \"${server.s.url}/join#$code\"") })
        confirm()
        val p = Prefs(ctx)
        assertEquals(server.s.url, p.serverUrl)
        // The stored token resolves to ala on the server, so the invite code was exchanged for a
        // session of ala's own.
        assertEquals("ala", server.s.tokens[p.token]?.name)
        assertEquals("ala", p.userName)
        assertFalse(p.isAdmin)
        assertFalse(shows("Link albo kod zaproszenia"))
        // The account's teams come with the join, the team events' worker is scheduled for them, so is
        // the device's pulse, and the trips tab behind the dialog drops its join button.
        assertEquals(listOf("Brygada"), p.teams.map { it.second })
        // Each of the two unique works has exactly one entry, and it is enqueued but has not run
        // yet.
        for (work in listOf("team-events", "pulse"))
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().single().state)
        assertFalse(shows("Dołącz z zaproszenia"))
    }

    @Test
    fun malformedOrUnknownInviteShowsItsErrorAndABareCodeJoins() {
        Prefs(ctx).token = ""
        // Signed out, the app reaches the join dialog through "Więcej".
        Phone.launch()
        Phone.click("Więcej")
        Phone.click("Dołącz z zaproszenia")
        Phone.type("Link albo kod", "ab!")
        // "ab!" fails the code's format check: the error is shown and the dialog's last control,
        // its confirm button, is inactive.
        assertTrue(shows("To nie wygląda na zaproszenie."))
        assertTrue(Phone.tree().last().second.contains("(nieaktywny)"))
        // "zzzz 9999" passes the format check, but the server knows no such code, so the server's
        // error appears after confirming.
        Phone.type("Link albo kod", "zzzz 9999")
        confirm()
        assertTrue(shows("nieznane albo już użyte zaproszenie"))
        // A bare invite code typed in lower case is accepted too; the stored token then belongs to
        // the new user ola.
        Phone.type("Link albo kod", newInvite("ola").lowercase())
        confirm()
        assertEquals("ola", server.s.tokens[Prefs(ctx).token]?.name)
    }

    @Test
    fun tabsSubpagesAndEachIntentFlagOpenTheirScreenOnce() {
        val ctl = Phone.launch()
        Phone.click("Lokalizacje")
        assertTrue(shows("Nowe tutaj"))
        Phone.click("Więcej")
        Phone.click("Dziennik zdarzeń")
        assertTrue(shows("Wyczyść"))
        // Back from the event log returns to "Więcej", where the invite entry is.
        ctl.get().onBackPressedDispatcher.onBackPressed(); Phone.settle()
        assertTrue(shows("Dołącz z zaproszenia"))
        // Each extra opens one screen from an incoming intent; every round starts on the trips
        // tab, so the title can appear only because of the intent.
        for ((extra, title) in listOf("open_places" to "Lokalizacje", "open_mileage" to "Kilometrówka",
            "open_feedback" to "Zgłoszenia", "open_plan" to "Plan dnia", "marker_client_id" to "Zadania")) {
            Phone.click("Przejazdy")
            val i = Intent(ctx, MainActivity::class.java)
            // marker_client_id carries a task's client id as a string; the other extras are
            // boolean flags.
            if (extra == "marker_client_id") i.putExtra(extra, "c1") else i.putExtra(extra, true)
            ctl.newIntent(i); Phone.settle()
            assertTrue(title, Phone.text().lines().contains(title))
            Phone.click("Przejazdy")
            // After a pause and resume the activity still holds the same intent, yet the screen
            // must not open again; this proves each intent is handled once.
            ctl.pause().resume(); Phone.settle()
            assertTrue(title, Phone.text().lines().let { "Przejazdy" in it && title !in it })
        }
    }

    @Test
    fun appLockCoversTheScreenWhenOnAndUnlocks() {
        // The biometric shadow reports that weak biometrics or the device credential can
        // authenticate, so the lock switch can be turned on and the prompt can be answered.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val ctl = Phone.launch()
        Phone.click("Więcej")
        // control() takes the last matching line, and the lock's switch is the last switch shown
        // as off on "Więcej".
        Phone.click(control(Regex("\\[#\\d+ przełącznik Off].*")))
        assertTrue(Prefs(ctx).biometricLock)
        ctl.pause().stop()
        // 31 seconds pass while the activity is stopped; on its return the lock screen with
        // "Odblokuj" must be up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        ctl.restart().start().resume(); Phone.settle()
        assertTrue(AppLock.locked && shows("Odblokuj"))
        // A successful prompt clears both AppLock.locked and the lock screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Phone.settle()
        assertFalse(AppLock.locked || shows("Odblokuj"))
    }

    @Test
    fun statusPillAndSheetShowServerNetworkAndGps() {
        val ctl = Phone.launch()
        // A long click on the status pill, found by its content description, opens the sheet with
        // the server host, sync, network and GPS rows.
        Phone.longClick("Pokaż albo ukryj czas odpowiedzi")
        val host = server.s.url.removePrefix("http://")
        assertTrue(shows("synchronizacja OK") && Phone.text().lines().any { it.startsWith(host) })
        // This test grants no location permission, so the GPS row reports the missing permission;
        // the network row must match NetState.label() at this moment.
        assertTrue(shows("brak zgody na lokalizację") && shows(NetState.label()))
        // With the server stopped, a pause and resume makes the app ask again, and the pill turns
        // to "brak kontaktu".
        server.s.stop()
        ctl.pause().resume(); Phone.settle()
        assertTrue(shows("brak kontaktu"))
    }

    @Test
    fun pulseReportsTheDeviceAndAMaintenanceBreakHoldsUploads() {
        // The server announces a maintenance break before launch; the pulse sent at start brings
        // the break back to the app.
        ShellRoutes.maint(server.s, 30, "aktualizacja serwera")
        Phone.launch()
        // Exactly one pulse reached the server, and its JSON reports the Android release the test
        // runs on.
        val pulse = ShellRoutes.pulses(server.s).values.single().second
        assertEquals(Build.VERSION.RELEASE, pulse.getString("android"))
        assertTrue(Maint.active(ctx) && Maint.reason(ctx) == "aktualizacja serwera")
        // Run by hand during the break, the upload worker leaves an "upload-held" unique work
        // behind.
        TestWorkerBuilder<UploadWorker>(ctx, Executors.newSingleThreadExecutor()).build().doWork()
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("upload-held").get().isNotEmpty())
        // Once the server clears the break, a pulse succeeds and clears the local maintenance
        // state too.
        ShellRoutes.maint(server.s, 0, "")
        assertTrue(Pulse.send(ctx) && !Maint.active(ctx))
    }

    @Test
    fun accountSchemeAndSunModeRecolourTheApp() {
        // The account's scheme is stored on the server before launch, so the app has to fetch and
        // apply it at start.
        ShellRoutes.themes(server.s)[server.admin.id] = AccountScheme("sand", "forest", "teal").json()
        val sm = ctx.getSystemService(SensorManager::class.java)
        // A light sensor is added and sunAuto turned on, so sun mode can follow the light
        // readings.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        Prefs(ctx).sunAuto = true
        Phone.launch()
        assertEquals(AccountScheme("sand", "forest", "teal"), UiState.scheme)
        // After a 7000 lux reading and 10 s of settling, sun mode is on in both UiState and Prefs.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(floatArrayOf(7000f)).build())
        Phone.settle(10_000)
        assertTrue(UiState.sunMode == true && Prefs(ctx).sunMode)
    }

    @Test
    fun moreChoosesTheAccountSchemeClearsItAndFollowsTheWallpaper() {
        val themes = ShellRoutes.themes(server.s)
        Phone.launch()
        Phone.click("Więcej")
        // "Piasek" sets sand with navy and emerald, and the server stores the same JSON for the
        // admin; reads of the server's map are synchronized because its handler thread writes the
        // map.
        Phone.click("Piasek")
        assertEquals(AccountScheme("sand", "navy", "emerald"), UiState.scheme)
        assertEquals(UiState.scheme!!.json().toString(), synchronized(themes) { themes[server.admin.id] }.toString())
        assertTrue(Phone.text().lines().any { it.endsWith("(wybrany)] Piasek") })
        // "Bez schematu" clears the scheme locally and removes the account's entry on the server.
        Phone.click("Bez schematu")
        assertTrue(UiState.scheme == null && synchronized(themes) { server.admin.id !in themes })
        // the first switch of „Więcej”: the wallpaper colours, above the dashboard card's and the lock's
        Phone.click(Phone.text().lines().first { it.contains(" przełącznik Off]") }.substringAfter("[").substringBefore(" "))
        assertTrue(UiState.wallpaperColors == true && Prefs(ctx).wallpaperColors)
    }

    @Test
    fun eventLogShowsCopiesSendsAndClears() {
        // An event is logged before start, so the log screen has a line to show, copy and send.
        EventLog.add(ctx, "Start nagrywania (próba)")
        Phone.launch()
        Phone.click("Więcej")
        Phone.click("Dziennik zdarzeń")
        assertTrue(shows("Start nagrywania (próba)"))
        Phone.click("Kopiuj")
        // In the copied text, two spaces separate the event's text from what comes before it on
        // its line.
        assertTrue(ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.endsWith("  Start nagrywania (próba)"))
        Phone.click("Wyślij")
        // Exactly one device log arrived on the server, and it holds this event.
        assertTrue(DataRoutes.deviceLogs(server.s).values.single().events.any { it.second == "Start nagrywania (próba)" })
        Phone.click("Wyczyść")
        // After clearing, the screen shows the empty-log notice.
        assertTrue(Phone.text().lines().any { it.startsWith("Dziennik jest pusty.") })
    }
}
