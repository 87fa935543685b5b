/*
 * Tests the dashboard, duties, reminders, storm alerts, updates, trash, privacy screen and the two
 * games against the TestServer stub. They use Robolectric's native graphics, AnyThreadToast, and a
 * test WorkManager that runs work on the calling thread. Each test seeds the stub's route data or
 * the local Db. It then either opens the app through ComposeHost and waits for text, or runs
 * scheduled work by hand and reads the posted notifications. The rule order puts the server rule
 * first, then the host, then the compose rule.
 */
package pl.solrerio.app

import android.app.Application
import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.DashRoutes
import pl.solrerio.stub.PlanRoutes
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.NoteRec
import pl.solrerio.stub.NotesRoutes
import pl.solrerio.stub.PlacesRoutes
import pl.solrerio.stub.Team
import pl.solrerio.stub.TeamServer
import pl.solrerio.stub.Trip

/** Dashboard, duties, reminders, storm alerts, updates, trash, privacy and the easter eggs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val host = ComposeHost()
    /**
     * The plain empty compose rule, not appComposeRule, is used here.
     */
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private val ctx get() = server.ctx
    /**
     * Reads the notifications posted so far through the NotificationManager shadow; each access
     * gives the current list.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        // SynchronousExecutor makes enqueued work run on the calling thread, so once runScheduled
        // returns the worker has finished and its notification can be checked.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            androidx.work.Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Without this permission, none of the reminders below could post a notification.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Waits up to 10 s for any node whose text contains the given part; gone waits for none to
     * remain. Both fail the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** The periodic work that [name] schedules, run once as WorkManager would when its time comes. */
    private fun runScheduled(name: String) {
        // The name must match exactly one unique work, or single() throws.
        val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single().id
        // A periodic request runs only when its initial delay, constraints and period are all met,
        // so all three are set for the one run.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.apply { setInitialDelayMet(id); setAllConstraintsMet(id); setPeriodDelayMet(id) }
    }

    /** A moment of today, some minutes ago (or just after midnight). */
    private fun todayMs() = maxOf(LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() + 1000,
        System.currentTimeMillis() - 1_500_000)

    /**
     * Builds a trip straight north, since 1 km is 1/111.195° of latitude. It has three points over
     * 20 minutes, the last two equal, so its length is km, and it is stored in the stub's trips
     * under its id.
     */
    private fun trip(id: String, startedAt: Long, km: Double, userId: Int = server.admin.id) = Trip(userId, JSONObject()
        .put("id", id).put("started_at", TeamServer.iso(startedAt)).put("ended_at", TeamServer.iso(startedAt + 1_200_000))
        .put("category", "business").put("points", JSONArray()
            .put(JSONObject().put("lat", 54.0).put("lon", 16.0).put("t", startedAt))
            .put(JSONObject().put("lat", 54.0 + km / 111.195).put("lon", 16.0).put("t", startedAt + 600_000))
            .put(JSONObject().put("lat", 54.0 + km / 111.195).put("lon", 16.0).put("t", startedAt + 1_200_000))))
        .also { DataRoutes.trips(server.s)[id] = it }

    /**
     * The team id is the current team count plus one, and each pair adds a member id with its
     * role.
     */
    private fun team(name: String, vararg members: Pair<Int, String>) = Team(AdminRoutes.teams(server.s).size + 1, name)
        .also { t -> members.forEach { t.members[it.first] = it.second }; AdminRoutes.teams(server.s) += t }

    @Test
    fun dashboardCardShowsTheServersSumsAndDevices() {
        Prefs(ctx).dashboard = true
        // A 12 km business trip today is expected to appear as 12,0 km with the business share at
        // 100%.
        trip("t1", todayMs(), 12.0)
        // The device carries the app's own token, so its row is expected to be marked as this
        // phone.
        AdminRoutes.data(server.s).devices += AdminRoutes.Device("d1", Prefs(ctx).token, server.admin.id, "Pixel", System.currentTimeMillis(), "1.0", 1)
        // A single plan stop dated today is expected to read as 0 of 1 done.
        PlanRoutes.data(server.s).stops += PlanRoutes.Stop(1, server.admin.id, LocalDate.now().toString(), 0, "Ferma A", "farm", 50.1, 19.9)
        host.start(compose)
        waitFor("Dziś: 12,0 km · służbowo 12,0 km (100%)")
        waitFor("Pixel (ja)")
        waitFor("Plan dnia: 0/1")
        waitFor("Ferma A · ")
    }

    @Test
    fun dashboardDeviceRowShowsItsLastPulse() {
        Prefs(ctx).dashboard = true
        // Joining with a fresh invite links this phone to the stub before the pulse is sent.
        Remote.join(ctx, Invite(server.s.url, AdminRoutes.invite(server.s, server.admin).code))
        val db = Db.get(ctx)
        val t0 = System.currentTimeMillis() - 3_600_000
        db.createSession("s0", t0, "manual")   // a trip waiting for its upload, and one being recorded
        // Twelve points 1 s and 0.00045° (about 50 m) apart make s0 a finished trip waiting for
        // upload. The open session s1 then shows as recording.
        repeat(12) { db.addPoint("s0", t0 + it * 1_000L, 52.0 + it * 0.00045, 21.0, 5.0, null, 50.0) }
        db.finishSession("s0", t0 + 600_000)
        db.createSession("s1", System.currentTimeMillis(), "manual")
        // Idling the main looper lets the join's pending work finish, so the pulse carries a
        // response time in ms.
        shadowOf(android.os.Looper.getMainLooper()).idle()   // the join's response time, as the app measured it
        assertTrue(Pulse.send(ctx))
        host.start(compose)
        waitFor("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (ja) · ● REC")
        // The queue count of 1 is the finished, unsent s0.
        waitFor(" ms · kolejka 1 · ")
    }

    @Test
    fun dutiesAreListedAddedEditedAndDeleted() {
        val ala = server.signIn("ala")
        val ola = server.s.addUser("ola")
        // Both users belong to the team, so the duty list shows ola's duty, and ala can add her
        // own.
        val t = team("Sad", ala.id to "member", ola.id to "member")
        Remote.refreshMe(ctx)
        // Setting userId to ala makes the app treat her as the signed-in user, so her row is
        // marked as hers.
        Prefs(ctx).userId = ala.id
        val d = DashRoutes.data(server.s)
        val today = LocalDate.now()
        // Ola's duty, two to three days ahead, must be listed but not editable by ala.
        d.duties += DashRoutes.Duty(d.nextId++, t.id, ola.id, ola.id, today.plusDays(2), today.plusDays(3), "")
        host.start(compose, "Więcej")
        compose.onNodeWithText("Dyżury").performScrollTo().performClick()
        waitFor("Sad · ola")
        compose.onNodeWithText("Wpisz dyżur").performClick()
        compose.onNodeWithText("Notatka (opcjonalnie)").performTextInput("Zmiana dzienna")
        compose.onNodeWithText("Zapisz").performClick()
        waitFor("Sad · ala (ja)")
        // Saving the form creates exactly one duty for ala on the stub, with the note as typed.
        val mine = d.duties.single { it.userId == ala.id }
        assertEquals("Zmiana dzienna", mine.note)
        // only my own duty may be changed
        compose.onNodeWithContentDescription("Edytuj").performClick()
        compose.onNodeWithText("Notatka (opcjonalnie)").performTextReplacement("Zmiana nocna")
        compose.onNodeWithText("Zapisz").performClick()
        compose.waitUntil(10_000) { mine.note == "Zmiana nocna" }
        waitFor("Zmiana nocna")
        compose.onNodeWithContentDescription("Usuń").performClick()
        // The first click opens the confirmation; the dialog's button with the same label confirms
        // it.
        compose.onNodeWithText("Usuń").performClick()
        // Deletion on the stub is soft: the record stays, with deletedAt set.
        compose.waitUntil(10_000) { mine.deletedAt != null }
        gone("Zmiana nocna")
    }

    @Test
    fun dutyReminderNotifiesOfTodaysDuty() {
        val d = DashRoutes.data(server.s)
        val t = team("Sad", server.admin.id to "admin")
        // The duty starts and ends today and belongs to the admin, the signed-in user here.
        d.duties += DashRoutes.Duty(d.nextId++, t.id, server.admin.id, server.admin.id, LocalDate.now(), LocalDate.now(), "")
        DutyReminder.schedule(ctx)
        runScheduled("duty-reminder")
        assertEquals("Dziś masz dyżur", notifications.single().extras.getString("android.title"))
    }

    @Test
    fun mileageReminderNotifiesAndOpensTheMileageLog() {
        // The business trip recorded today is what the mileage reminder picks up.
        Db.get(ctx).createSession("s1", todayMs(), "manual", category = "business")
        EppReminder.schedule(ctx)
        runScheduled("epp-reminder")
        val n = notifications.single()
        assertEquals("Ewidencja przebiegu", n.extras.getString("android.title"))
        // Launching the notification's saved intent must open the app on the mileage log.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kilometrówka")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun stormWorkerNotifiesAndCheckNowShowsTheStatus() {
        val pd = PlacesRoutes.data(server.s)
        pd.places += PlacesRoutes.Place(pd.nextId++, server.admin.id, server.admin.name, "Magazyn", "farm", 54.1, 16.2, 100)
        // The weather record lies about 1 km from the place and reports a level 3 storm at 15:00.
        pd.weather += PlacesRoutes.WeatherRecord(54.11, 16.21, JSONObject().put("temp", 25.0)
            .put("storm", JSONObject().put("level", 3).put("label", "burza").put("at", "15:00")))
        StormAlert.schedule(ctx)
        runScheduled("storm-alerts")
        assertEquals("Magazyn: ⛈️ burza od 15:00", notifications.single().extras.getString("android.title"))
        // The storm is cleared on the stub after the alert. The status still shows the old alert
        // until a check is done now, after which the place reads as having none.
        pd.weather.single().now.getJSONObject("storm").put("level", 0)
        host.start(compose, "Więcej")
        waitFor("Magazyn: ⛈️ burza od 15:00")
        compose.onNodeWithText("Sprawdź teraz").performScrollTo().performClick()
        gone("Magazyn: ⛈️ burza")
        waitFor(" · brak")
    }

    @Test
    fun updateCheckFindsTheNewVersionAndHandsTheApkToTheInstaller() {
        server.s.latestAppCode = 5; server.s.latestAppName = "2.0"
        // A 70,000-byte body stands in for the APK. Allowing package installs lets the app open an
        // installer session.
        DashRoutes.data(server.s).apk = ByteArray(70_000) { it.toByte() }
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        host.start(compose, "Więcej")
        compose.onNodeWithText("Sprawdź aktualizację").performScrollTo().performClick()
        waitFor("Nowa wersja 2.0")
        compose.onNodeWithText("Pobierz i zainstaluj").performClick()
        gone("Nowa wersja 2.0")
        val installer = ctx.packageManager.packageInstaller
        // Exactly one installer session must exist, for the app's own package, and the download
        // must be logged.
        val session = installer.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)
        assertTrue(Db.get(ctx).events(10).any { it.second == "Aktualizacja: pobrano wersję 2.0, instalacja" })
        // the system's answer to the session goes to the app's receiver
        ctx.sendBroadcast(Intent(ctx, UpdateReceiver::class.java).putExtra("name", "2.0")
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS))
        // Idling the main looper delivers the broadcast, so the receiver logs the install before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Db.get(ctx).events(10).any { it.second == "Aktualizacja: zainstalowano wersję 2.0" })
    }

    @Test
    fun forcedUpdateFromTheNotificationOpensTheDialog() {
        server.s.latestAppCode = 5; server.s.latestAppName = "2.0"
        // This is the extra the update notification's intent carries. Opening with it must show
        // the dialog straight away.
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("show_update", true))
        waitFor("Nowa wersja 2.0")
        waitFor("Masz 1.0.")   // the installed build's version from the manifest
        compose.onNodeWithText("Nie teraz").performClick()
        gone("Nowa wersja 2.0")
    }

    @Test
    fun trashListsRestoresPurgesAndEmpties() {
        val notes = NotesRoutes.data(server.s)
        val now = System.currentTimeMillis()
        listOf("pompa", "brama", "płot").forEachIndexed { i, body ->
            notes.notes += NoteRec(notes.nextId++, "n$i", server.admin, body, null, emptyList(), now)
                .also { it.deletedAt = now - (i + 1) * DashRoutes.DAY - 60_000 }
        }
        host.start(compose, "Więcej")
        compose.onNodeWithText("Kosz").performScrollTo().performClick()
        waitFor("W koszu: 3")
        waitFor("zostało 28 dni")
        // The first restore button belongs to pompa, the most recently deleted note, so the list
        // runs newest deletion first.
        compose.onAllNodes(hasContentDescription("Przywróć"))[0].performClick()
        waitFor("W koszu: 2")
        assertEquals(null, notes.notes.single { it.body == "pompa" }.deletedAt)
        // After the restore, brama heads the list, so it is purged and removed from the stub
        // entirely.
        compose.onAllNodes(hasContentDescription("Usuń trwale"))[0].performClick()
        compose.onNodeWithText("Usuń trwale").performClick()
        waitFor("W koszu: 1")
        assertTrue(notes.notes.none { it.body == "brama" })
        compose.onNodeWithText("Opróżnij kosz").performClick()
        // The button repeats the label in its confirmation dialog; the last matching node is the
        // dialog's button.
        compose.onAllNodes(hasText("Opróżnij kosz")).onLast().performClick()
        waitFor("Kosz jest pusty")
        assertEquals(listOf("pompa"), notes.notes.map { it.body })
    }

    @Test
    fun privacySettingsExportAndAccountDeletion() {
        val ala = server.signIn("ala")
        // A 5 km trip from 200 days ago lies outside the 6-month limit chosen below.
        trip("old", System.currentTimeMillis() - 200 * DashRoutes.DAY, 5.0, ala.id)
        host.start(compose, "Więcej")
        compose.onNodeWithText("Prywatność i konto").performScrollTo().performClick()
        waitFor("Ukryj prędkości")
        compose.onNode(isToggleable() and hasAnySibling(hasText("Ukryj prędkości", substring = true))).performClick()
        compose.onNodeWithText("6 mies.").performClick()
        val p = DashRoutes.data(server.s).privacy
        // Six months is stored as trackDays 180, together with the hidden speeds.
        compose.waitUntil(10_000) { p[ala.id]?.let { it.hideSpeed && it.trackDays == 180 } == true }
        // the older track keeps only its start and end
        compose.waitUntil(10_000) { DataRoutes.trips(server.s)["old"]!!.points.length() == 2 }
        compose.onNodeWithText("Pobierz moje dane (ZIP)").performScrollTo().performClick()
        val dm = shadowOf(ctx.getSystemService(DownloadManager::class.java))
        // The download is looked up under id 0 or 1, whichever holds the request.
        val req = shadowOf(listOf(0L, 1L).firstNotNullOf { dm.getRequest(it) })
        assertEquals("${server.s.url}/api/me/export", req.uri.toString())
        // The export must be fetched with the app's own token as a bearer header.
        assertEquals("Bearer ${Prefs(ctx).token}", req.requestHeaders.single { it.first == "Authorization" }.second)
        compose.onNodeWithText("Usuń konto i dane").performScrollTo().performClick()
        // Typing the user name is what enables the final delete.
        compose.onNode(hasSetTextAction()).performTextInput("ala")
        compose.onNodeWithText("Usuń na zawsze").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Konto usunięte" }
        assertTrue(server.s.users.none { it.name == "ala" })
        // Deletion removes ala from the stub and clears the token on the phone.
        assertEquals("", Prefs(ctx).token)
        // The trips tab, where the app goes, is not joined: its join button, and no fetch with no token.
        waitFor("Dołącz z zaproszenia")
        compose.waitForIdle()
        // waitForIdle first lets any fetch started with no token finish, so its error text would
        // show if one ran.
        compose.onNode(hasText("Nie udało się pobrać przejazdów", substring = true)).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // the board and the walls switch below it fit on a phone's screen
    fun snakeFromItsEntryKeepsTheBestScore() {
        host.start(compose, "Więcej")
        compose.onNodeWithText("Wąż").performScrollTo().performClick()
        waitFor("przesuń palcem")
        // The walls switch is the toggleable node next to the walls label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("ściany"))).performClick()
        // The swipe starts the snake moving right; with walls on, it soon hits the edge.
        compose.onNodeWithText("WĄŻ").performTouchInput { swipeRight() }
        // the game's steps wait on the clock, which nothing else moves here
        compose.mainClock.advanceTimeBy(3_000)
        waitFor("KONIEC")
        val shown = compose.onNode(hasText("KONIEC", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        // The score is read from the end text, for example "KONIEC · 3", and must equal the best
        // score saved in the snake preferences.
        val score = Regex("KONIEC · (\\d+)").find(shown)!!.groupValues[1].toInt()
        val prefs = ctx.getSharedPreferences("snake", 0)
        assertEquals(score, prefs.getInt("best", 0))
        assertTrue(prefs.getBoolean("walls", false))
    }

    @Test
    fun longPressOnMoreStartsTheSagaAndATapEndsIt() {
        host.start(compose)
        compose.onNodeWithText("Więcej").performTouchInput { longClick() }
        waitFor("Błękitnooki")
        // A tap on the saga's text must close it.
        compose.onNodeWithText("Błękitnooki", substring = true).performTouchInput { click() }
        gone("Błękitnooki")
        compose.onNodeWithText("Więcej").performTouchInput { longClick() }   // each long press, not only the first
        waitFor("Błękitnooki")
    }
}
