/*
 * Runs the app's task features against TestServer. TasksTest writes tasks directly into the
 * server's marker data, feeds GPS fixes through the shadow LocationManager, and starts
 * MainActivity either on the tasks tab or on one task. WorkManager is replaced by its test version
 * with a synchronous executor, so queued sync work waits until sync() marks its constraints met,
 * and then it runs inside that call. TasksJobsTest uses appComposeRule; TaskSectionTest uses a
 * plain empty compose rule for the reason given on it. Results are read from the server's data
 * directly, or fetched through Remote under another user's token.
 */
package pl.solrerio.app

import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.longClick
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.Team
import pl.solrerio.stub.MarkerRoutes
import pl.solrerio.stub.NotesRoutes
import pl.solrerio.stub.PhotoRec
import pl.solrerio.stub.User

/** What the tasks tests share: the stand-in server, tasks on it, the sync worker, GPS fixes and the app's start. */
abstract class TasksTest(@get:Rule(order = 1) val compose: ComposeTestRule) {
    /**
     * Order 0 puts the server rule outside the compose rule, so the server is up before the
     * compose rule starts and stays up until it has finished.
     */
    @get:Rule(order = 0) val server = TestServer()

    @Before fun setUp() {
        // This is the test WorkManager with a synchronous executor: work runs inside the call that
        // releases it, and sync() depends on that.
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The app's user is the server's admin, so tasks authored by server.admin count as the
        // user's own.
        Prefs(server.ctx).userId = server.admin.id
        // Fine location is granted so that "Tu" and the guide can receive fixes.
        shadowOf(server.ctx as Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun forget() = PlacesKit.forget()

    protected fun task(author: User, note: String, lat: Double = 52.0, lon: Double = 21.0, shared: List<Int> = emptyList()) =
        MarkerRoutes.data(server.s).run {
            MarkerRoutes.Task(nextId, "c$nextId", author.id, JSONObject().put("lat", lat).put("lon", lon).put("note", note)
                .put("status", "todo").put("created_at", Instant.now().toString())).also { nextId++; it.shared = shared; tasks += it }
        }

    protected fun fix(lat: Double, lon: Double, acc: Float) {
        // Each fix is stamped with the current time and delivered through the shadow
        // LocationManager as a GPS fix.
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = acc; time = System.currentTimeMillis() }
        shadowOf(server.ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    /** The queued sync work (of tasks, or of [work]) runs as if the network were there. */
    protected fun sync(work: String = "marker-sync") = WorkManager.getInstance(server.ctx).getWorkInfosForUniqueWork(work).get()
        .filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(server.ctx)!!.setAllConstraintsMet(it.id) }

    /** Waits for what the main looper and other threads do (a receiver's work, say). */
    protected fun until(cond: () -> Boolean) {
        // Polls for at most 5 s. Each round idles the main looper so posted work runs, then sleeps
        // 20 ms to give other threads time. Past the deadline, check throws
        // IllegalStateException("timeout").
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The app as the launcher starts it, on the tasks tab; or opened from a task's notification. */
    protected fun start(intent: Intent = Intent(server.ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // An intent with marker_client_id opens that task directly, so the tasks tab is clicked
        // only for a plain launch.
        val tab = !intent.hasExtra("marker_client_id")
        return ActivityScenario.launch<MainActivity>(intent).also { if (tab) compose.onNodeWithText("Zadania").performClick() }
    }
}

/** The tasks part through its screens, worker and receiver, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TasksJobsTest : TasksTest(appComposeRule()) {
    @Test
    fun tabListsMineAndSharedAndOpensOne() {
        val ala = server.s.addUser("ala"); val ola = server.s.addUser("ola")
        // Three tasks: the admin's own, ala's shared with the admin, and ola's shared with nobody,
        // which the admin must not see.
        task(server.admin, "Moje zadanie"); task(ala, "Od Ali", shared = listOf(server.admin.id)); task(ola, "Cudze")
        start()
        // The list loads from the server after start, so the test waits for the shared task before
        // checking the rest.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Od Ali").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Moje zadanie").assertExists()
        compose.onNodeWithText("Cudze").assertDoesNotExist()
        compose.onNodeWithText("Od Ali").performClick()
        // Opening ala's task names her as its author.
        compose.onNodeWithText("Dodał(a) ala").assertExists()
    }

    @Test
    fun hereAddsTaskAtTheFixAndTheWorkerSendsIt() {
        start()
        // "Tu" adds a task at the current position, so it needs a fix; three equal fixes at ±3 m
        // are sent once the UI is idle.
        compose.onNodeWithText("Tu").performClick()
        compose.waitForIdle()
        repeat(3) { fix(52.1, 21.1, 3f) }
        // The test waits until more than one "Zrobione" node exists before it types into "Treść".
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Zrobione").fetchSemanticsNodes().size > 1 }
        compose.onNodeWithText("Treść").performTextReplacement("brama")
        compose.onNodeWithContentDescription("Zapisz").performClick()
        compose.waitForIdle()
        // Saving queues the task. sync() runs marker-sync, which uploads the task with the fix's
        // position and with the accuracy as accuracy_m.
        sync()
        val t = MarkerRoutes.data(server.s).tasks.single()
        assertEquals("brama", t.json.getString("note"))
        assertEquals(52.1, t.json.getDouble("lat"), 1e-9)
        assertEquals(3.0, t.json.getDouble("accuracy_m"), 1e-9)
    }

    /**
     * The h640dp qualifier gives a 640 dp tall screen for the guide.
     */
    @Test @Config(qualifiers = "h640dp")
    fun guideShowsDistanceAndDirectionAndNavigates() {
        // A rotation vector sensor is present, so the guide must not show the "no compass" hint.
        shadowOf(server.ctx.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        task(server.admin, "Hydrant", lat = 52.01, lon = 21.01)
        val app = start()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Prowadźmy").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Prowadźmy").performClick()
        compose.onNodeWithText("Czekam na GPS…").assertExists()
        fix(52.0, 21.0, 6f)
        // The fix is at 52.0, 21.0 and the task at 52.01, 21.01. That is 0.01° north ≈ 1.112 km
        // and 0.01° east ≈ 0.685 km (scaled by cos 52°), about 1.31 km at roughly 32°, which falls
        // in the north-east eighth.
        compose.onNodeWithText("1,31 km").assertExists()
        compose.onNodeWithText("na północny wschód · GPS ±6 m").assertExists()
        compose.onNodeWithText("Telefon nie ma kompasu", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Nawigacja").performClick()
        var sent: Intent? = null
        app.onActivity { sent = shadowOf(it).nextStartedActivity }
        // The navigation intent's data carries the task's coordinates, with six decimals, as its
        // destination.
        assertTrue(sent!!.dataString!!.contains("destination=52.010000,21.010000"))
    }

    @Test
    fun shareShowsTheTaskToTheChosenTeammateOnly() {
        val ala = server.s.addUser("ala"); val ola = server.s.addUser("ola")
        // Team 1 has the admin as its admin and ala and ola as members, so the share dialog lists
        // both of them.
        AdminRoutes.teams(server.s) += Team(1, "Ekipa").apply { members[server.admin.id] = "admin"; members[ala.id] = "member"; members[ola.id] = "member" }
        val t = task(server.admin, "Brama")
        start()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Zespół").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Zespół").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("ola").fetchSemanticsNodes().isNotEmpty() }
        // Only ala is ticked. The test then watches the server-side shared list until the save
        // reaches it.
        compose.onNodeWithText("ala").performClick()
        compose.onNodeWithText("Zapisz").performClick()
        compose.waitUntil(5_000) { t.shared.isNotEmpty() }
        assertEquals(listOf(ala.id), t.shared)
        // Checked through Remote under each teammate's token: ala now gets the task, and ola still
        // gets nothing.
        Prefs(server.ctx).token = server.s.newToken(ala)
        assertEquals(listOf("Brama"), Remote.markers(server.ctx).map { it.note })
        Prefs(server.ctx).token = server.s.newToken(ola)
        assertEquals(emptyList<String>(), Remote.markers(server.ctx).map { it.note })
    }

    @Test
    fun offlineAddAndDeleteWaitInTheQueueUntilTheServerAnswers() {
        val old = task(server.admin, "Stare")
        val app = start()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Stare").fetchSemanticsNodes().isNotEmpty() }
        // From here on the app points at an address where the server does not listen, so the
        // delete and the new task stay in the local queue.
        Prefs(server.ctx).serverUrl = "http://127.0.0.1:9"
        compose.onNodeWithText("Stare").performClick()
        compose.onNodeWithContentDescription("Usuń zadanie").performClick()
        compose.onNodeWithText("Na pewno?").performClick()
        compose.onNodeWithText("Tu").performClick()
        compose.waitForIdle()
        repeat(3) { fix(52.1, 21.1, 3f) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Treść").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Treść").performTextReplacement("nowe")
        compose.onNodeWithContentDescription("Zapisz").performClick()
        // The sync run fails. The list then shows the offline notice and the "waiting to be sent"
        // mark, while the server still holds only "Stare".
        sync()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Bez połączenia", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("czeka na wysłanie", substring = true).assertExists()
        compose.onNodeWithText("Stare").assertDoesNotExist()
        assertEquals(listOf(old), MarkerRoutes.data(server.s).tasks.filter { it.deletedAt == null })
        Prefs(server.ctx).serverUrl = server.s.url
        // The URL is restored, and the activity is stepped through STARTED back to RESUMED before
        // the next sync() runs the queued work against the server.
        app.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        sync()
        // Now the server holds only "nowe", and both the pending queue and the deleted queue are
        // empty.
        assertEquals(listOf("nowe"), MarkerRoutes.data(server.s).tasks.filter { it.deletedAt == null }.map { it.json.getString("note") })
        assertTrue(MarkerStore.pending(server.ctx).isEmpty() && MarkerStore.deleted(server.ctx).isEmpty())
    }

    @Test
    fun aPhotoSentWhileTheStripLoadsShowsOnce() {
        val t = task(server.admin, "Brama")
        val d = NotesRoutes.data(server.s)
        // A slow network: the strip's list comes back only once the photo sync worker has sent the photo.
        val asked = CountDownLatch(1); val sent = CountDownLatch(1)
        // When set, held makes the next photo list request wait on it. The handler clears it
        // first, so only one request is held, and held turning null shows the test that the
        // request arrived.
        var held: CountDownLatch? = null
        // Replaces the photo list route. While the app's photo queue is not empty, the request
        // signals asked and waits up to 10 s for sent, so the answer is built only after the
        // upload. The answer lists every photo that is not deleted.
        server.s.get("/api/photos") { r ->
            if (PhotoQueue.all(server.ctx).isNotEmpty()) { asked.countDown(); sent.await(10, TimeUnit.SECONDS) }
            held?.let { held = null; it.await(10, TimeUnit.SECONDS) }
            r.ok(JSONArray(synchronized(d) { d.photos.filter { it.deletedAt == null }.map { JSONObject().put("id", it.id).put("client_id", it.clientId) } }))
        }
        // Opened as from a notification, straight on the task "Brama", with no tab click.
        val app = start(Intent(server.ctx, MainActivity::class.java).putExtra("marker_client_id", t.clientId))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Z galerii").fetchSemanticsNodes().isNotEmpty() }
        // meanwhile a teammate's photo of the task reached the server
        synchronized(d) { d.photos += PhotoRec(d.nextId++, "p0", server.s.addUser("ala"), ByteArray(0), null, t.clientId, 0, null, null, null, false) }
        compose.onNodeWithText("Z galerii").performClick()
        // A 64×48 JPEG written to the cache serves as the gallery pick; Phone.answer hands it to
        // the activity's open pick.
        val picked = File(server.ctx.cacheDir, "p1.jpg").apply { outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) } }
        app.onActivity { Phone.answer(it, picked) }
        // asked drops to zero once the strip asks for the list while the new photo is still
        // queued.
        compose.waitUntil(10_000) { asked.count == 0L }
        // The photo is uploaded first, and only then is the held answer released, so it contains
        // both the teammate's photo and the one just sent.
        sync("photo-sync")
        sent.countDown()
        // the strip's thumbnails: held to delete, unlike the task's text field not typed into
        val thumb = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and SemanticsMatcher.keyNotDefined(SemanticsActions.SetText)
        fun thumbs() = compose.onAllNodes(thumb and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size
        compose.waitUntil(10_000) { thumbs() > 1 }
        // Exactly two thumbnails: the sent photo must not appear twice, once as its queued copy
        // and once as the server's copy.
        assertEquals(2, thumbs())
        // Another photo, shown queued, then sent: the strip asks anew (that answer held back), and „Usuń”
        // on the queued copy deletes the sent one.
        compose.onNodeWithText("Z galerii").performClick()
        app.onActivity { Phone.answer(it, picked) }
        // The second photo shows at once as a queued thumbnail, which makes three.
        compose.waitUntil(10_000) { thumbs() > 2 }
        // held is set before the upload, so the list request the strip makes after the send stays
        // unanswered until hold is released.
        val hold = CountDownLatch(1).also { held = it }
        sync("photo-sync")
        compose.waitUntil(5_000) { held == null }
        // The first thumbnail is long-clicked and "Usuń" is chosen; the strip drops back to two
        // before any list answer arrives.
        compose.onAllNodes(thumb and hasAnyAncestor(isDialog()))[0].performTouchInput { longClick() }
        compose.onNode(hasText("Usuń") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { thumbs() == 2 }
        hold.countDown()
        // The server's newest photo, the one just sent, carries a deletion time.
        assertTrue(synchronized(d) { d.photos.last().deletedAt != null })
    }

    @Test
    fun notificationReplyBecomesTheNoteAndItsTapOpensTheTask() {
        // Notification permission lets MarkerNotify post the task's notification.
        shadowOf(server.ctx as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // as the recording notification's "Tu" saves a task (TrackingService)
        val m = Marker.new(52.0, 21.0, 4.0)
        // The task is saved locally and recorded in MarkerNoteReceiver.lastSaved under its client
        // id before its notification is posted.
        MarkerStore.save(server.ctx, m); MarkerNoteReceiver.lastSaved[m.clientId] = m
        MarkerNotify.saved(server.ctx, m)
        // There is exactly one notification. The intent saved in its first action gets the reply
        // text under the key "note" and is then broadcast.
        val n = shadowOf(server.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val reply = shadowOf(n.actions[0].actionIntent).savedIntent
        android.app.RemoteInput.addResultsToIntent(n.actions[0].remoteInputs, reply, Bundle().apply { putCharSequence("note", "zamek bramy") })
        server.ctx.sendBroadcast(reply)
        // The receiver's work finishes asynchronously, so the test polls until the queued task
        // carries the replied note.
        until { MarkerStore.pending(server.ctx).single().note == "zamek bramy" }
        sync()
        assertEquals("zamek bramy", MarkerRoutes.data(server.s).tasks.single().json.getString("note"))
        // The content intent carries marker_client_id, so start() skips the tab click and the
        // task's dialog opens.
        start(shadowOf(n.contentIntent).savedIntent)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("zamek bramy").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Treść").fetchSemanticsNodes().isNotEmpty() }   // the task's dialog
    }
}

/** A place's task section, under the default compose rule: under appComposeRule its task's dialog never gets idle. */
@RunWith(RobolectricTestRunner::class)
class TaskSectionTest : TasksTest(createEmptyComposeRule()) {
    @Test
    fun placeSectionAddsFromTheMapTogglesAndDeletesWhatIMay() {
        val ala = server.s.addUser("ala")
        // PlacesKit drives the places screens; one place, "Sad", sits at 52.0, 21.0.
        val kit = PlacesKit(server, compose)
        kit.place("Sad", lat = 52.0, lon = 21.0)
        // 0.0001° of latitude ≈ 11 m, so four tasks lie 11 to 44 m north of the place, two of them
        // with empty notes. "Daleko" lies a full degree, about 111 km, away and must not be
        // listed.
        task(server.admin, "Brama", lat = 52.0002); task(ala, "Od Ali", lat = 52.0001, shared = listOf(server.admin.id))
        task(server.admin, "", lat = 52.0003); task(server.admin, "", lat = 52.0004); task(server.admin, "Daleko", lat = 53.0)
        kit.open().click("Sad")
        // The heading counts those four tasks as still to do.
        kit.see("Zadania · 4 do zrobienia")
        compose.onNodeWithText("Daleko").assertDoesNotExist()
        // a teammate's task in my own place: I may edit it, not delete it
        kit.click("Od Ali")
        // ala's task, shared with the user, sits in the user's place. Its dialog allows editing
        // but shows no delete icon.
        compose.onNodeWithContentDescription("Usuń zadanie").assertDoesNotExist()
        kit.clickIcon("Anuluj")
        // The "Brama" card is scrolled into view when a scrollable parent exists (runCatching
        // skips that step otherwise) and then swiped left, which asks for confirmation.
        compose.onNodeWithText("Brama").apply { runCatching { performScrollTo() } }.performTouchInput { swipeLeft() }
        // the card's own text holds the swipe backgrounds' "Usuń": the dialog's button is meant
        val confirm = hasText("Usuń") and hasClickAction() and hasAnyAncestor(isDialog())
        compose.onNode(confirm).performClick()
        // The bulk action counts the two tasks with empty notes, and confirming it removes both.
        kit.click("Usuń puste zadania (2)")
        compose.onNode(confirm).performClick()
        // "Z mapy" adds a task noted "Słup"; the assertions below find it at the place's latitude,
        // 52.0.
        kit.click("Z mapy")
        kit.type("Treść", "Słup")
        kit.clickIcon("Zapisz")
        kit.see("Słup")
        // The checkbox is looked up in the unmerged tree as the one whose sibling contains "Słup".
        val box = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and hasAnySibling(hasAnyDescendant(hasText("Słup")))
        fun toggle() = compose.onNode(box, useUnmergedTree = true).apply { runCatching { performScrollTo() } }.performClick()
        toggle()
        sync()
        val tasks = MarkerRoutes.data(server.s).tasks
        // Left on the server, in its order: "Brama" went by swipe and the two empty tasks by the
        // bulk action, so "Od Ali", "Daleko" and the new "Słup" remain.
        assertEquals(listOf("Od Ali", "Daleko", "Słup"), tasks.filter { it.deletedAt == null }.map { it.json.getString("note") })
        assertEquals("done", tasks.last().json.getString("status"))
        assertEquals(52.0, tasks.last().json.getDouble("lat"), 1e-9)
        kit.see("zrobione ", sub = true)
        toggle()
        sync()
        assertEquals("todo", tasks.last().json.getString("status"))
    }
}
