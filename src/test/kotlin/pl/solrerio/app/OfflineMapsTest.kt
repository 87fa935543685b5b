/*
 * Tests a place's offline map end to end from its details screen. It covers a download from
 * TestServer's tile routes, the map dialog drawn from stored tiles with location and zoom
 * gestures, a re-download that restores a removed tile, cancelling, deleting, and metadata that
 * does not form a pack. PlacesKit creates the place, opens the screens and feeds location fixes.
 * OfflineMaps reports the pack, whose files live under filesDir/offline/1 because every test uses
 * place id 1.
 */
package pl.solrerio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.solrerio.stub.OrtoRoutes

/** A place's offline map from its details: download from the stand-in tile service, view, refresh, cancel, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineMapsTest {
    @get:Rule val server = TestServer()
    @get:Rule val ui = createEmptyComposeRule()
    private val kit by lazy { PlacesKit(server, ui) }
    /**
     * Deletes pack 1 and the kit's state so the next test starts without either.
     */
    @After fun forget() { PlacesKit.forget(); OfflineMaps.delete(server.ctx, 1) }

    /** Farma Lipowo (radius 10 m: 293 tiles, levels 13–19) with its details open. */
    private fun details(): PlacesKit {
        kit.place("Farma Lipowo").radiusM = 10
        return kit.open().apply { click("Farma Lipowo"); click("Więcej szczegółów") }
    }

    private fun packDir() = File(server.ctx.filesDir, "offline/1")

    /** The pixels of the offline map's window. */
    private fun shot(): IntArray {
        // The map is shown in a dialog, and its whole window is drawn into a bitmap.
        val w = ShadowDialog.getLatestDialog().window!!.decorView
        val bmp = Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888).also { w.draw(Canvas(it)) }
        // Returns the pixels as ARGB ints, row by row.
        return IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    }

    @Test
    fun downloadViewRefreshAndDelete() {
        details().click("Pobierz offline")
        // The toast announces the planned tile count before downloading starts.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pobieram ~293 kafelków ("))
        kit.see("Pobieram mapę offline…", sub = true)
        // The wait allows up to three minutes for the whole download.
        kit.see("Pokaż mapę", ms = 180_000)
        val pack = OfflineMaps.pack(server.ctx, 1)!!
        assertEquals(293, pack.tiles)
        assertEquals(19, pack.maxZ)
        // More than 200 of the 293 files must be on level 19.
        assertTrue(File(packDir(), "19").walkTopDown().count { it.name.endsWith(".jpg") } > 200)

        // the map of the pack: my position from the location stand-in, zoom by double tap and pinch
        kit.click("Pokaż mapę")
        kit.see("Mapa offline · szukam GPS…")
        kit.fix(54.1009, 16.2)
        // 54.1009 lies 0.0009° of latitude north of the place at 54.1. At about 111 km per degree
        // that is roughly 100 m, hence the text.
        kit.see("Mapa offline · 100 m od środka")
        // the stored tiles are drawn: most of the map has their colour (blue 12 × the source level), not the dark background
        ui.waitUntil(15_000) { shot().count { (it and 0xff) in 150..235 } > 60_000 }
        val before = shot()
        // The dialog's content is the last root node.
        val map = ui.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }
        map.performTouchInput { doubleClick(center) }
        // Any pixel change counts as the double tap having zoomed.
        ui.waitUntil(15_000) { !shot().contentEquals(before) }
        val zoomed = shot()
        // The fingers start 20 px either side of the centre and spread to 120 px, which is a
        // zoom-in pinch.
        map.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(20f, 0f), center + Offset(120f, 0f)) }
        ui.waitUntil(15_000) { !shot().contentEquals(zoomed) }
        kit.click("Ja")
        kit.click("Obiekt")
        kit.click("Zamknij")
        // The dialog is closed once its attribution text is gone.
        kit.gone("Ortofotomapa © GUGiK")

        val tile = packDir().walkTopDown().first { it.name.endsWith(".jpg") }
        // Removes one stored tile so the re-download has something to restore.
        tile.delete()
        kit.click("Pobierz ponownie")
        kit.see("Pobieram mapę offline…", sub = true)
        kit.see("Pokaż mapę", ms = 180_000)
        // The same file path exists again.
        assertTrue(tile.isFile)

        kit.click("Usuń")
        kit.click("Na pewno?")
        kit.see("Pobierz offline")
        // Deleting removes the whole pack directory.
        assertFalse(packDir().exists())
    }

    @Test
    fun cancelStopsTheDownload() {
        // a slow tile service that has none of the tiles
        server.s.get("/wss/service/PZGIK/ORTO/WMTS/StandardResolution", auth = false) { Thread.sleep(200); it.error(404, "brak") }
        // Both tile services answer 404 after 200 ms, so the download is slow and stores no tile.
        server.s.get("/wss/service/PZGIK/ORTO/WMS/StandardResolution", auth = false) { Thread.sleep(200); it.error(404, "brak") }
        details().click("Pobierz offline")
        kit.click("Anuluj")
        kit.see("Pobierz offline")
        // Cancelling clears the progress entry and leaves no pack behind.
        assertEquals(null, OfflineMaps.progress[1])
        assertFalse(OfflineMaps.has(server.ctx, 1))
    }

    @Test
    fun withNoPackTheDetailsOfferTheDownload() {
        details()
        // Writes a meta.json holding only a name into the pack directory.
        File(packDir(), "meta.json").apply { parentFile!!.mkdirs(); writeText("{\"name\": \"uszkodzony\"}") }
        OfflineMaps.version++
        kit.see("Pobierz offline")
        assertTrue(ui.onAllNodes(hasText("Pokaż mapę")).fetchSemanticsNodes().isEmpty())
        // Metadata like this reads as no pack, so the details offer the download again.
        assertEquals(null, OfflineMaps.pack(server.ctx, 1))
    }
}
