package pl.solrerio.app

import android.app.Application
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.test.core.app.ApplicationProvider
import kotlin.math.cos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules offline maps rest on: the area and its tiles, the tile limit, the estimate, the fallback to coarser tiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineRulesTest {
    private fun place(radius: Int, area: List<DoubleArray>? = null, margin: Int = 0) =
        UserPlace(1, "P", "farm", 54.1, 16.2, radius, 0, null, area = area, marginM = margin)

    @Test
    fun areaTilesAndTheLimit() {
        // an outline gives the box, widened by the place's margin and 300 m
        val ring = listOf(doubleArrayOf(16.199, 54.0995), doubleArrayOf(16.201, 54.0995), doubleArrayOf(16.201, 54.1005))
        val m = 350 / 111320.0
        val mLon = m / cos(Math.toRadians(54.1))
        assertArrayEquals(doubleArrayOf(16.199 - mLon, 54.0995 - m, 16.201 + mLon, 54.1005 + m), OfflineMaps.bboxOf(place(100, ring, 50)), 1e-9)
        // levels 13–19 while the tiles stay within 3000, else fewer levels, but never below 16
        assertEquals(19 to 293, OfflineMaps.plan(place(10)))
        assertEquals(18 to 2297, OfflineMaps.plan(place(1500)))
        assertEquals(16 to 3061, OfflineMaps.plan(place(8000)))
        // 30 KB a tile below level 17, 90 KB from it on
        assertEquals(25.107, OfflineMaps.estimateMb(place(10)), 1e-3)
    }

    @Test
    fun aMissingTileFallsBackToItsStoredAncestor() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val pack = OfflineMaps.Pack(1, "P", 54.1, 16.2, 10, null, doubleArrayOf(), 15, 1, 0, 0, emptyList())
        OfflineMaps.tileFile(ctx, 1, 13, 100, 200).apply { parentFile!!.mkdirs() }.outputStream()
            .use { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val tiles = mutableStateMapOf<String, ImageBitmap>()
        val missing = mutableStateMapOf<String, Boolean>()
        loadOfflineTiles(tiles, missing, listOf(Triple(15, 401, 803)), 13.0, LruCache(8), ctx, pack)
        assertEquals(setOf("13/100/200"), tiles.keys.toSet())
        assertEquals(setOf("15/401/803", "14/200/401"), missing.keys.toSet())
        assertTrue(tiles.getValue("13/100/200").width == 256)
    }
}
