/*
 * Runs the feedback screens from the launcher activity against a test server. An abstract base
 * holds the shared setup. Its server rule runs before the compose rule each subclass passes in.
 * setUp makes WorkManager synchronous and signs a user in. jpeg makes a tiny image, act calls the
 * server's feedback handler directly as a given user, and openFeedback launches MainActivity and
 * walks to the reports list. FeedbackJobsTest sends a report with a screenshot and the phone log,
 * and has the admin read, browse and close one. FeedbackCheckTest runs the reply-check worker and
 * opens the list from its notification.
 */
package pl.solrerio.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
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
import org.robolectric.shadows.ShadowToast
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.FeedbackRoutes
import pl.solrerio.stub.User
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/** What the feedback tests share: the stand-in server with „ala”, the check worker and the app's start. */
abstract class FeedbackTest(@get:Rule(order = 1) val compose: ComposeTestRule) {
    /**
     * Order 0 puts the server ahead of the subclass's compose rule (order 1), so the app finds it
     * when it starts.
     */
    @get:Rule(order = 0) val server = TestServer()
    /**
     * Set in setUp; act files reports as this user.
     */
    protected lateinit var ala: User

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ala = server.signIn("ala")
    }

    /**
     * A 40 × 30 JPEG, used both as a picked screenshot and as report images.
     */
    protected fun jpeg() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Polls for up to ten seconds for a node whose text contains the given text.
     */
    protected fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Calls the server's action route directly, bypassing the app, and parses the response body as
     * JSON.
     */
    protected fun act(u: User, j: JSONObject) = JSONObject(FeedbackRoutes.act(server.s, u, j).body)

    /** The app from the launcher, on Więcej → Zgłoszenia. */
    protected fun openFeedback(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // Zgłoszenia is reached through the Więcej menu.
        compose.onNodeWithText("Więcej").performClick()
        compose.onNodeWithText("Zgłoszenia").performClick()
    }
}

/** The feedback jobs from the app's start: report, the list with its images and statuses. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class FeedbackJobsTest : FeedbackTest(createEmptyComposeRule()) {
    @Test
    fun reportWithAScreenshotAndThePhoneLogIsSent() {
        // Logged before the report; the test later finds it among the device logs the server
        // received.
        EventLog.add(server.ctx, "Mapa się nie wczytała")
        openFeedback().onActivity { activity ->
            compose.onNodeWithText("Zgłoś problem lub pomysł").performClick()
            // Pomysł is picked first and then replaced by Błąd, and the sent kind is expected to
            // be bug.
            compose.onNodeWithText("Pomysł").performClick()
            compose.onNodeWithText("Błąd").performClick()   // „Błąd" zaznacza dziennik
            compose.onNodeWithText("Tytuł").performTextInput("Brak trasy")
            compose.onNodeWithText("Opis").performTextInput("Po zapisie trasa znika")
            compose.onNodeWithText("📎 Dodaj zrzuty ekranu").performScrollTo().performClick()
            val shot = File(server.ctx.cacheDir, "shot.jpg").apply { writeBytes(jpeg()) }
            // Answers the picker the screen started with the saved file's URI, as if the user had
            // chosen it.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
                Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        }
        // The counter shows one screenshot attached out of at most five.
        shown("Dodaj kolejny (1/5)")
        compose.onNodeWithText("Wyślij").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Wysłane – dzięki!" }
        val sent = FeedbackRoutes.data(server.s).reports.single()
        // No area was chosen, and the report is expected to carry other.
        assertEquals(listOf("bug", "other", "Brak trasy", "Po zapisie trasa znika"),
            listOf("kind", "area", "title", "body").map { sent.fields.optString(it) })
        assertEquals(1, sent.images.size)
        assertTrue(DataRoutes.deviceLogs(server.s).values.single().events.any { it.second == "Mapa się nie wczytała" })
        shown("Brak trasy")
    }

    @Test
    fun adminSeesEveryReportWithItsImagesAndCommentsAndClosesIt() {
        // A bug report with two images, filed straight on the server as the signed-in user; the
        // returned id is used for the comment.
        val id = act(ala, JSONObject().put("action", "add").put("client_id", "c1").put("kind", "bug").put("title", "Mapa")
            .put("body", "nie działa").put("images", JSONArray(List(2) { Base64.getEncoder().encodeToString(jpeg()) }))).getInt("id")
        act(ala, JSONObject().put("action", "comment").put("id", id).put("body", "Dalej nie działa"))
        // Switches the stored token and admin flag to the server's admin before launch, so the app
        // runs as admin.
        Prefs(server.ctx).apply { token = server.s.newToken(server.admin); isAdmin = true }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Więcej").performClick()
        shown("1")   // odznaka przy „Zgłoszenia": nowe zgłoszenie
        compose.onNodeWithText("Zgłoszenia").performClick()
        shown("Mapa")
        compose.onNodeWithText("ala", substring = true).assertExists()
        compose.onNodeWithText("Wątek").performClick()
        compose.onNodeWithText("Dalej nie działa", substring = true).assertExists()

        // Image thumbnails are clickable but carry no text, which sets them apart from the buttons
        // and chips.
        val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        compose.onAllNodes(hasClickAction() and noText).onFirst().performClick()
        // The viewer shows position over count, and each tap moves to the next image.
        shown("1 / 2 – dotknij, by przejść dalej")
        compose.onNodeWithText("1 / 2", substring = true).performClick()
        shown("2 / 2")
        compose.onNodeWithText("2 / 2", substring = true).performClick()

        compose.onNodeWithText("Otwarte · nowe").performClick()   // chip statusu na karcie
        compose.onNodeWithText("Zrobione").performClick()
        // The status change reaches the server in the background, so the test waits for it.
        compose.waitUntil(10_000) { FeedbackRoutes.data(server.s).reports.single().status == "done" }
        // Closed reports are listed under Zamknięte, where the done one now appears.
        compose.onNodeWithText("Zamknięte").performClick()
        shown("Zrobione")
        compose.onNodeWithText("Więcej").performClick()   // obejrzane: bez odznaki
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
    }
}

/** The reply check, under the app's compose rule: under the default one the list opened from the notification sometimes never loaded. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class FeedbackCheckTest : FeedbackTest(appComposeRule()) {
    @Test
    fun checkWorkerNotifiesANewReplyOnceAndItsTapOpensTheList() {
        // The check worker posts a notification, so the permission is granted first.
        shadowOf(server.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A report by the signed-in user, then an admin reply to it, gives the check exactly one
        // new reply.
        val id = act(ala, JSONObject().put("action", "add").put("client_id", "c1").put("title", "Mapa")).getInt("id")
        act(server.admin, JSONObject().put("action", "reply").put("id", id).put("reply", "Poprawione"))
        // Registers the unique work feedback-check, which the test driver then runs once.
        Feedback.schedule(server.ctx)
        val work = WorkManager.getInstance(server.ctx).getWorkInfosForUniqueWork("feedback-check").get().single()
        WorkManagerTestInitHelper.getTestDriver(server.ctx)!!.setAllConstraintsMet(work.id)
        val nm = shadowOf(server.ctx.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals("Poprawione", n.extras.getString(Notification.EXTRA_TEXT))
        // A second check on the same reply posts nothing new.
        Feedback.check(server.ctx)
        assertEquals(1, nm.allNotifications.size)

        // Starts the activity with the intent held in the notification's PendingIntent, as a tap
        // would.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        shown("Zgłoś problem lub pomysł")
        shown("Poprawione")
    }
}
