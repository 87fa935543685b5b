package pl.solrerio.app

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.solrerio.stub.MarkerRoutes
import pl.solrerio.stub.User

/** The tasks part through its screens, worker and receiver, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TasksJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Prefs(server.ctx).userId = server.admin.id
        shadowOf(server.ctx as Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun task(author: User, note: String, lat: Double = 52.0, lon: Double = 21.0, shared: List<Int> = emptyList()) =
        MarkerRoutes.data(server.s).apply {
            tasks += MarkerRoutes.Task(nextId++, "c$nextId", author.id, JSONObject().put("lat", lat).put("lon", lon)
                .put("note", note).put("status", "todo").put("created_at", Instant.now().toString())).also { it.shared = shared }
        }

    private fun fix(lat: Double, lon: Double, acc: Float) {
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = acc; time = System.currentTimeMillis() }
        shadowOf(server.ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    /** The queued sync work runs as if the network were there. */
    private fun sync() = WorkManager.getInstance(server.ctx).getWorkInfosForUniqueWork("marker-sync").get()
        .filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(server.ctx)!!.setAllConstraintsMet(it.id) }

    /** The app as the launcher starts it, on the tasks tab; or opened from a task's notification. */
    private fun start(intent: Intent = Intent(server.ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also {
            if (intent.getStringExtra("marker_client_id") == null) compose.onNodeWithText("Zadania").performClick()
        }

    @Test
    fun tabListsMineAndSharedAndOpensOne() {
        val ala = server.s.addUser("ala"); val ola = server.s.addUser("ola")
        task(server.admin, "Moje zadanie"); task(ala, "Od Ali", shared = listOf(server.admin.id)); task(ola, "Cudze")
        start()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Od Ali").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Moje zadanie").assertExists()
        compose.onNodeWithText("Cudze").assertDoesNotExist()
        compose.onNodeWithText("Od Ali").performClick()
        compose.onNodeWithText("Dodał(a) ala").assertExists()
    }

    @Test
    fun hereAddsTaskAtTheFixAndTheWorkerSendsIt() {
        start()
        compose.onNodeWithText("Tu").performClick()
        compose.waitForIdle()
        repeat(3) { fix(52.1, 21.1, 3f) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Zrobione").fetchSemanticsNodes().size > 1 }
        compose.onNodeWithText("Treść").performTextReplacement("brama")
        compose.onNodeWithContentDescription("Zapisz").performClick()
        compose.waitForIdle()
        sync()
        val t = MarkerRoutes.data(server.s).tasks.single()
        assertEquals("brama", t.json.getString("note"))
        assertEquals(52.1, t.json.getDouble("lat"), 1e-9)
        assertEquals(3.0, t.json.getDouble("accuracy_m"), 1e-9)
    }
}
