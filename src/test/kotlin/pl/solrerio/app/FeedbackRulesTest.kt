/*
 * Checks the offline queue of feedback reports and the unread badge without any UI. enqueue stores
 * reports locally and schedules the feedback-sync work. sync() runs that work once through the
 * WorkManager test driver and returns its state. sendPending, list, badge, markSeen and setStatus
 * are called directly, and their results are compared with actions made through the server's route
 * handler.
 */
package pl.solrerio.app

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.solrerio.stub.FeedbackRoutes

/** The queue of unsent reports and the unread counting, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FeedbackRulesTest {
    @get:Rule val server = TestServer()
    /**
     * A getter, so the context is read when used rather than when the test object is built.
     */
    private val ctx get() = server.ctx

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.signIn("ala")
    }

    /** The sync work runs as if the network were there; its state after the run. */
    private fun sync(): WorkInfo.State {
        val wm = WorkManager.getInstance(ctx)
        // single fails unless exactly one work item is queued under the unique name.
        val id = wm.getWorkInfosForUniqueWork("feedback-sync").get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        return wm.getWorkInfoById(id).get()!!.state
    }

    @Test
    fun queuedReportsWaitForTheServerAndAreSentOnceInOrder() {
        val url = Prefs(ctx).serverUrl
        // An address where nothing answers, so the first run fails and is retried.
        Prefs(ctx).serverUrl = "http://127.0.0.1:9"
        Feedback.enqueue(ctx, "bug", "Trips", "Pierwsze", "opis", "Przejazdy", listOf(byteArrayOf(1, 2, 3)))
        Feedback.enqueue(ctx, "idea", "other", "Drugie", "", "", emptyList())
        assertEquals(WorkInfo.State.ENQUEUED, sync())   // bez serwera: ponowienie
        // Both reports stay queued after the failed run.
        assertEquals(2, Feedback.pending(ctx).size)

        Prefs(ctx).serverUrl = url
        // The failed run's work is scheduled again with the working address before the second
        // sync.
        FeedbackSyncWorker.schedule(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, sync())
        assertTrue(Feedback.pending(ctx).isEmpty())
        // With an empty queue, sendPending reports success.
        assertTrue(Feedback.sendPending(ctx))
        val mine = Feedback.list(ctx, false, "")
        // Listed in reverse order of queueing; Pierwsze keeps its one image.
        assertEquals(listOf("Drugie", "Pierwsze"), mine.map { it.title })
        assertEquals(1, mine[1].imageCount)
    }

    @Test
    fun repliesAndStatusChangesByOthersAreUnreadUntilSeen() {
        Feedback.enqueue(ctx, "bug", "Trips", "Mapa", "nie działa", "", emptyList())
        Feedback.sendPending(ctx)
        val id = Feedback.list(ctx, false, "").single().id
        // The second number is 1 before the admin sets the report done and 0 after.
        assertEquals(0 to 1, Feedback.badge(ctx))   // własne zgłoszenie nie jest nowością

        FeedbackRoutes.act(server.s, server.admin, JSONObject().put("action", "reply").put("id", id).put("reply", "Poprawione"))
        assertEquals(1 to 1, Feedback.badge(ctx))
        // markSeen clears the unread reply, so the first number is back to 0.
        Feedback.markSeen(ctx, id)
        assertEquals(0 to 1, Feedback.badge(ctx))

        FeedbackRoutes.act(server.s, server.admin, JSONObject().put("action", "status").put("id", id).put("status", "done"))
        // A status change by someone else also marks the report unread.
        assertTrue(Feedback.list(ctx, false, "").single().unread)
        assertEquals(1 to 0, Feedback.badge(ctx))
        assertFalse(Feedback.setStatus(ctx, id, "open"))   // zmiana statusu tylko dla administratora
    }
}
