/*
 * Runs PhotoSyncWorker and TeamDocSyncWorker once each against TestServer and checks which queued
 * items stay for a retry and which are dropped. Before each test, WorkManager is set up with a
 * synchronous executor, and run() builds a worker directly and blocks on its result. Each test
 * first makes sending fail, through an unreachable server address or a wrong token, and expects
 * retry with the whole queue kept. It then restores the setting and expects success, an empty
 * queue, one item on the server and a log line for the refused one.
 */
package pl.solrerio.app

import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.solrerio.stub.NotesRoutes

/** Retry rules of the photo and team-document queues: what stays queued, what is dropped. */
@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    @get:Rule val server = TestServer()
    /**
     * Five bytes used as the photo content; the server's copy is compared with them byte by byte.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)

    @Before fun workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx,
            androidx.work.Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Builds the worker for the test context and blocks on the future from startWork.
     */
    private inline fun <reified W : ListenableWorker> run() = TestListenableWorkerBuilder<W>(server.ctx).build().startWork().get()

    @Test
    fun photoQueueRetriesUntilTheServerAnswersAndDropsWhatItRefuses() {
        PhotoQueue.add(server.ctx, jpeg, PhotoTarget(placeId = 7), caption = " brama ")
        // An empty photo, which the server refuses with 400.
        PhotoQueue.add(server.ctx, ByteArray(0), PhotoTarget(placeId = 7))
        val url = Prefs(server.ctx).serverUrl
        // With the server unreachable the run returns retry and both photos stay queued.
        Prefs(server.ctx).serverUrl = "http://127.0.0.1:9"
        assertEquals(ListenableWorker.Result.retry(), run<PhotoSyncWorker>())
        assertEquals(2, PhotoQueue.all(server.ctx).size)
        Prefs(server.ctx).serverUrl = url
        // 200 leaves the queue; 400 (empty photo) is dropped with a log line, not retried.
        assertEquals(ListenableWorker.Result.success(), run<PhotoSyncWorker>())
        assertTrue(PhotoQueue.all(server.ctx).isEmpty())
        val sent = NotesRoutes.data(server.s).photos.single()
        // The caption is sent with its surrounding spaces trimmed.
        assertEquals("brama", sent.caption)
        assertTrue(sent.bytes.contentEquals(jpeg))
        assertTrue(Db.get(server.ctx).events(10).any { it.second.contains("serwer odrzucił (HTTP 400)") })
    }

    @Test
    fun teamDocQueueKeepsOnAuthErrorsAndDropsOtherRefusals() {
        val ok = File(server.ctx.cacheDir, "ok.jpg").apply { writeBytes(jpeg) }
        val empty = File(server.ctx.cacheDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }
        // A 100-character caption, which is checked below to reach the server cut to 80
        // characters.
        TeamDocQueue.add(server.ctx, ok, 7, 1_000, "x".repeat(100), 54.2 to 16.5)
        TeamDocQueue.add(server.ctx, empty, 7, 2_000, "", null)
        val token = Prefs(server.ctx).token
        // A wrong token gives an auth error, which keeps both documents queued instead of dropping
        // them.
        Prefs(server.ctx).token = "zły"
        assertEquals(ListenableWorker.Result.retry(), run<TeamDocSyncWorker>())
        assertEquals(2, TeamDocQueue.count(server.ctx))
        Prefs(server.ctx).token = token
        assertEquals(ListenableWorker.Result.success(), run<TeamDocSyncWorker>())
        assertEquals(0, TeamDocQueue.count(server.ctx))
        val doc = NotesRoutes.data(server.s).photos.single()
        assertEquals(80, doc.caption!!.length)
        // The empty file's refusal is logged with the server's reason, and that document leaves
        // the queue.
        assertTrue(Db.get(server.ctx).events(10).any { it.second.contains("nie przyjął zdjęcia (HTTP 400) brak zdjęcia") })
    }
}
