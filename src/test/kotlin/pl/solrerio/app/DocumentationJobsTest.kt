/*
 * Drives the documentation screens from the app, with the rules ordered server, compose host, then
 * an empty compose rule, so the server runs before the UI starts. setUp makes WorkManager run
 * synchronously, grants the camera and saves team place 7 locally. It also registers that place,
 * its team and the admin's membership on the server. The first test takes a photo on site and
 * checks the saved file, the queues and the upload that the sync work sends. The second lists and
 * deletes photos in the team gallery, and the third changes the camera settings and compares
 * stamps drawn before and after.
 */
package pl.solrerio.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.solrerio.stub.NotesRoutes
import pl.solrerio.stub.PhotoRec

/** Documentation on site, a place's team gallery and the camera settings, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentationJobsTest {
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val host = ComposeHost()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()
    /**
     * A place of team 3; the first test expects its photos in the team documentation queue.
     */
    private val sad = UserPlace(7, "Sad Północ", "farm", 54.2, 16.5, 300, 0, null, teamId = 3, teamName = "Zespół A")

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(server.ctx,
            androidx.work.Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        DocPlaces.save(server.ctx, listOf(sad))
        // the same place on the server, which the app's refresh of its places brings back
        pl.solrerio.stub.AdminRoutes.teams(server.s) += pl.solrerio.stub.Team(3, "Zespół A").also { it.members[server.admin.id] = "member" }
        pl.solrerio.stub.PlacesRoutes.data(server.s).places += pl.solrerio.stub.PlacesRoutes.Place(7, server.admin.id, server.admin.name,
            sad.name, sad.kind, sad.lat, sad.lon, sad.radiusM).also { it.teamId = 3 }
    }

    /**
     * Polls for up to ten seconds for any node whose text contains the given text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun shotOnSiteIsStampedSavedToTheGalleryAndSentToTheTeam() {
        // A recent GPS position, 5 m accurate and a few tens of metres from the centre, puts the
        // user within the place's radiusM of 300. Its latitude later shows up in the upload.
        RecentFixes.add(Location("gps").apply { latitude = 54.2003; longitude = 16.5004; accuracy = 5f; time = System.currentTimeMillis() })
        host.start(compose)
        compose.onNodeWithContentDescription("Dokumentacja").performClick()
        // On the place, the camera opens at once; the grid setting is kept.
        waitFor("siatka")
        compose.onNodeWithText("siatka").performClick()
        assertTrue(DocSettings.grid(server.ctx))
        compose.onNodeWithContentDescription("Zrób zdjęcie").performClick()
        waitFor("Notatka (opcjonalnie)")
        compose.onNodeWithText("Notatka (opcjonalnie)").performTextInput("oprysk")
        compose.onNodeWithText("Zapisz").performClick()
        waitFor("Dziś: 1")
        // Photos are saved under Pictures/Floki/<place name>/<day in DAY format>; one file there
        // means a single save.
        val day = File(Environment.getExternalStorageDirectory(), "Pictures/" + "Floki/Sad Północ/${LocalDate.now().format(DAY)}")
        assertEquals(1, day.listFiles()!!.size)
        // The photo of a team place goes to the team's documentation, not to the photo queue.
        assertTrue(PhotoQueue.all(server.ctx).isEmpty())
        assertEquals(1, TeamDocQueue.count(server.ctx))
        val wm = WorkManager.getInstance(server.ctx)
        // The queued sync is the single work item under this unique name; marking its constraints
        // met runs it at once.
        val id = wm.getWorkInfosForUniqueWork("team-doc-sync").get().single().id
        WorkManagerTestInitHelper.getTestDriver(server.ctx)!!.setAllConstraintsMet(id)
        assertEquals(0, TeamDocQueue.count(server.ctx))
        val doc = NotesRoutes.data(server.s).photos.single()
        assertTrue(doc.team)
        assertEquals(7, doc.placeId)
        assertEquals("oprysk", doc.caption)
        // The upload carries the GPS latitude, not the place centre's 54.2.
        assertEquals(54.2003, doc.lat!!, 1e-9)
        compose.onNodeWithText("Zamknij").performClick()
        // Closing the camera screen removes the day counter.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dziś:", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun teamGalleryListsOpensAndDeletes() {
        val d = NotesRoutes.data(server.s)
        val bytes = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        val ola = server.s.addUser("ola")
        // Two photos of place 7, one by another user and one by the admin, and one of place 8;
        // only the first two belong in this place's gallery.
        d.photos += PhotoRec(d.nextId++, "a", ola, bytes, 7, null, 1_000, null, null, null, true)
        d.photos += PhotoRec(d.nextId++, "b", server.admin, bytes, 7, null, 2_000, null, null, null, true)
        d.photos += PhotoRec(d.nextId++, "c", server.admin, bytes, 8, null, 3_000, null, null, null, true)
        host.show { PlaceGalleryButton(sad, listOf(sad)) {} }
        compose.onNodeWithText("Galeria zespołu", substring = true).performClick()
        // The place's two photos are listed; the full one opens with its author and is deleted.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Zdjęcie:", substring = true)).fetchSemanticsNodes().size == 2 }
        // Opens the admin's photo, which is index 1 in the server's list.
        compose.onNodeWithContentDescription("Zdjęcie: admin", substring = true).performClick()
        waitFor("Galeria")
        compose.onNodeWithText("Usuń").performClick()
        // The first Usuń opens a confirmation; the second node with that text confirms.
        compose.onAllNodes(hasText("Usuń"))[1].performClick()
        compose.waitUntil(10_000) { d.photos[1].deletedAt != null }
        // Only the opened photo is deleted; the other user's photo stays.
        assertEquals(null, d.photos[0].deletedAt)
    }

    @Test
    fun cameraSettingsPersistAndChangeTheStamp() {
        // The style from before any change, drawn later to compare with the new settings.
        val before = DocSettings.style(server.ctx)
        host.start(compose, "Więcej", "Aparat")
        // performScrollTo is needed because the settings list runs past the screen.
        compose.onNodeWithText("Dosis").performScrollTo().performClick()
        compose.onNodeWithText("Nazwa firmy").performScrollTo().performTextInput("Solar")
        // Switches: direct camera, quick shots, series note, in-app camera, GPS address, ...
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        assertEquals("dosis", DocSettings.font(server.ctx))
        assertFalse(DocSettings.address(server.ctx))
        assertEquals("Solar", DocSettings.companyLine(server.ctx))
        // The stamp is drawn with the chosen font: other pixels than before.
        fun stamp(style: WmStyle) = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).also {
            burnWatermark(it, listOf("Sad Północ", "Solar"), WmCorner.BL, style, false)
        }
        // Both stamps draw the same lines in the same corner, so a pixel difference comes from the
        // style alone.
        assertFalse(stamp(before).sameAs(stamp(DocSettings.style(server.ctx))))
        assertNotEquals(before.bold, DocSettings.style(server.ctx).bold)
    }
}
