/*
 * Drives the notes screen through the app's navigation and checks the notes and photos the server
 * recorded. It covers writing, sharing, editing and trashing a note, trashing while the server is
 * unreachable, captioning and deleting a photo, and a gallery photo that waits in PhotoQueue until
 * PhotoSyncWorker can send it. The WorkManager installed before each test runs work on a
 * synchronous executor, so a worker started through the test driver has finished when that call
 * returns. The wait helpers poll the semantics tree for up to ten seconds.
 */
package pl.solrerio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.json.JSONArray
import org.json.JSONObject
import pl.solrerio.stub.NotesRoutes
import pl.solrerio.stub.PhotoRec

/** The notes screen and the photo queue against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val host = ComposeHost()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    /**
     * Installs the test WorkManager for the server's context before any test code enqueues work.
     */
    @Before fun workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx,
            androidx.work.Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Produces a real 64×48 JPEG at quality 80, so whatever is sent can be decoded again.
     */
    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    /**
     * Waits until no node shows exactly this text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits until some node contains this text as a substring.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun notesAreWrittenSharedEditedAndTrashed() {
        // A second user, who is listed as a team member to share with.
        val ola = server.s.addUser("ola")
        // The teams route returns one team holding the admin and the second user.
        server.s.get("/api/teams") { r ->
            r.ok(JSONArray().put(JSONObject().put("id", 1).put("name", "Sad").put("members", JSONArray()
                .put(JSONObject().put("user_id", server.admin.id).put("name", "admin"))
                .put(JSONObject().put("user_id", ola.id).put("name", "ola")))))
        }
        // Makes the admin the signed-in user, so the new note is their own.
        Prefs(server.ctx).userId = server.admin.id
        // A live view of the server's notes and photos, read after each step.
        val d = NotesRoutes.data(server.s)
        host.start(compose, "Więcej", "Notatki")
        compose.onNodeWithText("Nowa notatka").performClick()
        compose.onNodeWithText("Treść").performTextInput("Sprawdzić pompę")
        // The member list must show the second user before that user can be chosen.
        waitFor("ola")
        compose.onNodeWithText("ola").performClick()
        compose.onNodeWithText("Zapisz").performClick()
        waitFor("udostępniona: ola")
        // The server stores the share as the second user's id only.
        assertEquals(listOf(ola.id), d.notes.single().sharedWith)
        // As a tile, the own note opens for editing.
        compose.onNodeWithContentDescription("Kafelki").performScrollTo().performClick()
        compose.onNodeWithText("Sprawdzić pompę").performClick()
        compose.onNodeWithText("Treść").performTextReplacement("Pompa sprawna")
        compose.onNodeWithText("Zapisz").performClick()
        // Waits for the server's copy to change, not just the screen.
        compose.waitUntil(10_000) { d.notes.single().body == "Pompa sprawna" }
        // The editor's field label disappears once saving closes it.
        gone("Treść")
        waitFor("Pompa sprawna")
        // Switches back to the list view before trashing.
        compose.onNodeWithContentDescription("Lista").performScrollTo().performClick()
        compose.onNodeWithText("Pompa sprawna").performClick()
        compose.onNodeWithText("Usuń").performClick()
        compose.onNodeWithText("Do kosza?").performClick()
        // Trashing sets deletedAt on the server record instead of removing it, which is why
        // single() still finds the note.
        compose.waitUntil(10_000) { d.notes.single().deletedAt != null }
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Przeniesiono do Kosza na 30 dni" }
        // The trashed note leaves the visible list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Pompa sprawna")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun trashingOfflineSaysItFailed() {
        host.start(compose, "Więcej", "Notatki")
        compose.onNodeWithText("Nowa notatka").performClick()
        compose.onNodeWithText("Treść").performTextInput("Sprawdzić pompę")
        compose.onNodeWithText("Zapisz").performClick()
        // The note must reach the server before the address is changed, so only the trash request
        // can fail.
        compose.waitUntil(10_000) { NotesRoutes.data(server.s).notes.isNotEmpty() }
        gone("Treść")
        waitFor("Sprawdzić pompę")
        // Points the app at a local port where no server answers, so the trash request cannot
        // connect.
        Prefs(server.ctx).serverUrl = "http://127.0.0.1:9"
        compose.onNodeWithText("Sprawdzić pompę").performClick()
        compose.onNodeWithText("Usuń").performClick()
        compose.onNodeWithText("Do kosza?").performClick()
        // The failure is reported in a toast.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Nie udało się przenieść do Kosza" }
    }

    @Test
    fun photoCaptionAndDelete() {
        val d = NotesRoutes.data(server.s)
        // Seeds a photo owned by the admin, with the caption the test uses to find it.
        d.photos += PhotoRec(d.nextId++, "p1", server.admin, jpeg(), null, null, System.currentTimeMillis(), null, null, "stara", false)
        host.start(compose, "Więcej", "Notatki")
        waitFor("stara")
        compose.onNodeWithText("stara").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Galeria")).fetchSemanticsNodes().isNotEmpty() }
        // Clicks the last Edytuj icon in the gallery view.
        compose.onAllNodes(hasContentDescription("Edytuj")).onLast().performClick()
        compose.onNodeWithText("Podpis").performTextReplacement("brama wjazdowa")
        compose.onNodeWithText("Zapisz").performClick()
        compose.waitUntil(10_000) { d.photos.single().caption == "brama wjazdowa" }
        gone("Podpis")
        waitFor("brama wjazdowa")
        compose.onNodeWithText("brama wjazdowa").performClick()
        compose.onNodeWithText("Usuń").performClick()
        // The second Usuń node is the confirming button of the prompt opened by the first.
        compose.onAllNodes(hasText("Usuń"))[1].performClick()
        // Deleting a photo also only marks the server record.
        compose.waitUntil(10_000) { d.photos.single().deletedAt != null }
    }

    @Test
    fun photoFromGalleryIsQueuedAndSentWhenTheServerAnswers() {
        host.start(compose, "Więcej", "Notatki")
        compose.onNodeWithText("Z galerii").performScrollTo().performClick()
        val shadow = shadowOf(host.activity)
        // The shadow records the launched picker request, and the test answers it directly.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = File(server.ctx.cacheDir, "picked.jpg").apply { writeBytes(jpeg()) }
        // Delivers a file URI as the picked content.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked photo is held in the local queue before any upload.
        compose.waitUntil(10_000) { PhotoQueue.all(server.ctx).size == 1 }
        waitFor("czeka na wysłanie")
        // The server is down: the worker retries and the photo stays queued.
        val url = Prefs(server.ctx).serverUrl
        // With the server unreachable, the worker's run cannot send the photo.
        Prefs(server.ctx).serverUrl = "http://127.0.0.1:9"
        val wm = WorkManager.getInstance(server.ctx)
        val driver = WorkManagerTestInitHelper.getTestDriver(server.ctx)!!
        // The unique work photo-sync holds exactly one item.
        val id = wm.getWorkInfosForUniqueWork("photo-sync").get().single().id
        // Marks the constraints met; with the synchronous executor the run completes within this
        // call.
        driver.setAllConstraintsMet(id)
        // ENQUEUED again means the run asked to retry instead of failing, and the photo is kept.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfoById(id).get()!!.state)
        assertEquals(1, PhotoQueue.all(server.ctx).size)
        // The server answers: the photo is sent and leaves the queue.
        Prefs(server.ctx).serverUrl = url
        // Enqueues photo-sync again, so the id is looked up anew below.
        PhotoSyncWorker.schedule(server.ctx)
        val again = wm.getWorkInfosForUniqueWork("photo-sync").get().single().id
        driver.setAllConstraintsMet(again)
        // With the server reachable, this run sends the photo.
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(again).get()!!.state)
        assertTrue(PhotoQueue.all(server.ctx).isEmpty())
        // The next load of the list has it from the server, no longer also as queued.
        compose.onNodeWithText("Zdjęcia").performScrollTo().performClick()
        // After the reload, the photo comes from the server and no longer carries the queued
        // label.
        gone("czeka na wysłanie")
        val sent = NotesRoutes.data(server.s).photos.single()
        // The stored bytes still decode as an image.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(sent.bytes, 0, sent.bytes.size))
    }
}
