/*
 * Checks the rules the task screens rest on, mostly without the UI. These cover who the server
 * lets see, edit, share and delete a task, and how MarkerStore merges its local queue with the
 * server's list. They also cover when the guide reports arrival and how compassName divides
 * bearings. Tasks are written directly into the server's marker data, Remote calls run under
 * whatever token Prefs holds (signedIn switches it), and sync() runs the queued marker-sync work
 * at once through the test WorkManager's synchronous executor.
 */
package pl.solrerio.app

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.MarkerRoutes
import pl.solrerio.stub.PlacesRoutes
import pl.solrerio.stub.Team
import pl.solrerio.stub.User

/** The rules the tasks jobs rest on: who sees and deletes a task, the offline queue, bearing and distance. */
@RunWith(RobolectricTestRunner::class)
class TasksRulesTest {
    @get:Rule(order = 0) val server = TestServer()
    /**
     * Order 1 puts the compose rule inside the server rule, so the server outlives every screen.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun task(author: User, note: String, lat: Double = 52.0, lon: Double = 21.0, shared: List<Int> = emptyList()) =
        MarkerRoutes.data(server.s).run {
            MarkerRoutes.Task(nextId, "c$nextId", author.id, JSONObject().put("lat", lat).put("lon", lon).put("note", note)
                .put("status", "todo").put("created_at", Instant.now().toString())).also { nextId++; it.shared = shared; tasks += it }
        }

    private fun sync() = WorkManager.getInstance(server.ctx).getWorkInfosForUniqueWork("marker-sync").get()
        .filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(server.ctx)!!.setAllConstraintsMet(it.id) }

    private fun signedIn(u: User) { Prefs(server.ctx).token = server.s.newToken(u) }

    @Test
    fun serverShowsATaskToItsAuthorAndSharedUsersAndLetsOnlyTheAuthorDeleteOrShareIt() {
        val ala = server.s.addUser("ala"); val ola = server.s.addUser("ola")
        val t = task(ala, "Od Ali", shared = listOf(server.admin.id))
        // Under the token Prefs starts with, the caller is the admin, who sees ala's task only
        // because it is shared with the admin.
        val seen = Remote.markers(server.ctx).single()
        assertEquals(false, seen.mine); assertEquals("ala", seen.author)
        // I may edit it (the server names me as the last editor) but not delete or share it
        MarkerStore.save(server.ctx, seen.copy(note = "poprawione"))
        // The edit goes through: the task's note changes on the server.
        sync()
        MarkerStore.delete(server.ctx, seen.clientId)
        // The server refuses the delete. The task stays, the app logs the reason, and the delete
        // leaves the queue rather than waiting there.
        sync()
        assertEquals("poprawione", t.json.getString("note"))
        assertEquals(null, t.deletedAt)
        assertTrue(Db.get(server.ctx).events(5).any { "Zadanie nie usunięte: usunąć może autor zadania" in it.second })
        assertTrue(MarkerStore.deleted(server.ctx).isEmpty())
        // Sharing by someone who is not the author fails.
        assertTrue(runBlocking { shareMarker(server.ctx, seen, mutableStateListOf(ola.id)) }.isFailure)
        // The server records the admin as the last editor, from the edit synced above.
        assertEquals("admin", Remote.markers(server.ctx).single().updatedBy)
        signedIn(ola)
        // ola is not shared on the task, so she gets nothing; below, her overwrite attempt leaves
        // the note as it was.
        assertTrue(Remote.markers(server.ctx).isEmpty())
        // one who does not see it can't overwrite it either
        runCatching { Remote.upsertMarker(server.ctx, seen.copy(note = "obce")) }
        assertEquals("poprawione", t.json.getString("note"))
        signedIn(ala)
        // Only the author's delete succeeds, and after it not even ala gets the task.
        Remote.deleteMarker(server.ctx, t.clientId)
        assertTrue(Remote.markers(server.ctx).isEmpty())
    }

    @Test
    fun anAdminOfThePlacesTeamMayDeleteATeammatesTaskInsideIt() {
        val ala = server.s.addUser("ala")
        AdminRoutes.teams(server.s) += Team(1, "Ekipa").apply { members[server.admin.id] = "admin"; members[ala.id] = "member" }
        // Place 1, belonging to team 1 and owned by ala, sits at 52.0, 21.0; the admin is the
        // admin of that team.
        PlacesRoutes.data(server.s).places += PlacesRoutes.Place(1, ala.id, "ala", "Sad", "farm", 52.0, 21.0, 100).apply { teamId = 1 }
        // The inside task lies 0.0005° (about 56 m) north of the place and the outside one 0.002°
        // (about 222 m); the server ties only the first to place 1.
        val inside = task(ala, "w sadzie", lat = 52.0005, shared = listOf(server.admin.id))
        val outside = task(ala, "za płotem", lat = 52.002, shared = listOf(server.admin.id))
        assertEquals(listOf(1, null), Remote.markers(server.ctx).map { it.placeId })
        Remote.deleteMarker(server.ctx, inside.clientId)
        // The team's admin may delete the inside task but not the outside one.
        assertTrue(runCatching { Remote.deleteMarker(server.ctx, outside.clientId) }.isFailure)
        assertEquals(listOf(true, false), listOf(inside, outside).map { it.deletedAt != null })
    }

    @Test
    fun queueKeepsUnsentEditsOverTheServerCopyAndDropsDeletedOnes() {
        val server1 = Marker("a", 52.0, 21.0, note = "serwer", createdAt = 1_000, placeId = 7, placeName = "Sad")
        val server2 = Marker("b", 52.0, 21.0, note = "usunięte", createdAt = 2_000)
        val server3 = Marker("c", 52.0, 21.0, note = "zrobione", status = "done", createdAt = 3_000)
        // "a" from the server is also edited locally, with id 1 and no place; "d" and "e" are new;
        // "b" is deleted locally.
        MarkerStore.save(server.ctx, server1.copy(note = "telefon", placeId = null, placeName = null, id = 1))
        MarkerStore.save(server.ctx, Marker("d", 53.0, 21.0, note = "nowe daleko", createdAt = 4_000))
        MarkerStore.save(server.ctx, Marker("e", 52.0, 21.0, note = "nowe", createdAt = 5_000))
        MarkerStore.delete(server.ctx, "b")
        // The merge keeps lat < 52.5, so "d" at 53.0 falls out. "b" is dropped as deleted, and the
        // rest come out as e, a, c.
        val list = MarkerStore.merge(server.ctx, listOf(server1, server2, server3)) { it.lat < 52.5 }
        assertEquals(listOf("e", "a", "c"), list.map { it.clientId })
        val edited = list[1]
        // The local note wins over the server's, the server's placeId 7 fills in the missing
        // place, and the task stays pending.
        assertEquals("telefon", edited.note); assertEquals(7, edited.placeId); assertTrue(edited.pending)
        // an edit saved while the upload runs stays queued for the next run
        val uploading = MarkerStore.pending(server.ctx).first { it.clientId == "e" }
        MarkerStore.save(server.ctx, uploading.copy(note = "nowe, poprawione"))
        // sent gets the copy taken before the newer save, and the newer note stays in the pending
        // queue.
        MarkerStore.sent(server.ctx, uploading)
        assertEquals("nowe, poprawione", MarkerStore.pending(server.ctx).first { it.clientId == "e" }.note)
        // a task that never reached the server needs no remote delete; one from the server, edited here, does
        MarkerStore.delete(server.ctx, "d")
        // Deleting "d" records no remote delete, and "a" joins the earlier "b" in the deleted set.
        MarkerStore.delete(server.ctx, "a")
        assertEquals(setOf("b", "a"), MarkerStore.deleted(server.ctx))
    }

    @Test
    fun guideSaysArrivedWithinTheFixAccuracyAndHintsAtWeakGpsAndNoCompass() {
        shadowOf(server.ctx as Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        task(server.admin, "Słup", lat = 52.0, lon = 21.0)
        ActivityScenario.launch<MainActivity>(Intent(server.ctx, MainActivity::class.java))
        compose.onNodeWithText("Zadania").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Prowadźmy").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Prowadźmy").performClick()
        compose.onNodeWithText("Czekam na GPS…").assertExists()
        fun fix(lat: Double, acc: Float) = shadowOf(server.ctx.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 21.0; accuracy = acc; time = System.currentTimeMillis() })
        fix(52.0 - 0.0001, 20f)        // ~11 m south, fix ±20 m: arrived, weak signal
        compose.onNodeWithText("Jesteś na miejscu").assertExists()
        // The fix is weak, and this test adds no rotation sensor, so both hints show next to the
        // arrival message.
        compose.onNodeWithText("Słaby sygnał GPS", substring = true).assertExists()
        compose.onNodeWithText("Telefon nie ma kompasu", substring = true).assertExists()
        fix(52.0 - 0.0001, 3f)         // the same 11 m with ±3 m: not yet
        compose.onNodeWithText("Jesteś na miejscu").assertDoesNotExist()
        // At ±3 m, the 11 m no longer fits within the fix's accuracy, so the guide shows the
        // distance and the due-north direction instead.
        compose.onNodeWithText("11 m").assertExists()
        compose.onNodeWithText("na północ · GPS ±3 m").assertExists()
    }

    @Test
    fun compassNamesCentreEachEighthOnItsDirection() {
        // The cases fit eight 45° sectors, each centred on its direction. North spans 337.5° to
        // 22.5°, so 350 and 22 are north, 23 is north-east and 337 is north-west. 100 falls in
        // east's 67.5°–112.5°, and 225 is the centre of south-west.
        assertEquals("na północ", compassName(350f))
        assertEquals("na północ", compassName(22f))
        assertEquals("na północny wschód", compassName(23f))
        assertEquals("na wschód", compassName(100f))
        assertEquals("na południowy zachód", compassName(225f))
        assertEquals("na północny zachód", compassName(337f))
    }
}
