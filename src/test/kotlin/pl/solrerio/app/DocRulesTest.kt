/*
 * Checks the watermark and thumbnail helpers against real pixels, using native graphics.
 * watermarkLines builds the stamp's text from a place, a shot, a note and a company line, and
 * burnWatermark draws those lines onto a bitmap. thumbAt240 and thumbAt1800 decode a shot's file
 * at a bounded size. The tests compare line lists exactly, count non-white pixels per quarter of a
 * white frame and check decoded sizes.
 */
package pl.solrerio.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Rules of the documentation photos: the watermark's lines and placement, thumbnail sizes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val place = DocPlace(5, "Sad Północ", 54.2, 16.5, 300, null)
    /**
     * Built in the system zone, so the stamp's local time reads back as 14:35 wherever the test
     * runs.
     */
    private val at = LocalDateTime.of(2026, 11, 22, 14, 35).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun watermarkLinesLeaveOutWhatIsMissing() {
        // The stamp rounds coordinates to five decimals: 54.200504 becomes 54.20050 and 16.500498
        // becomes 16.50050. The note is trimmed and placed last, after the address and the
        // company.
        val shot = DocShot(Uri.EMPTY, at, 54.200504, 16.500498, false, null, "ul. Długa 5, 75-001 Koszalin")
        assertEquals(listOf("Sad Północ", "22.11.2026  14:35", "54.20050, 16.50050", "ul. Długa 5, 75-001 Koszalin", "Solar, Pomorze", "oprysk"),
            watermarkLines(place, shot, " oprysk ", "Solar, Pomorze"))
        // Coordinates of the place's centre (no fix on site) are marked; blank note, no address or company.
        assertEquals(listOf("Sad Północ", "22.11.2026  14:35", "≈ 54.20000, 16.50000"),
            watermarkLines(place, DocShot(Uri.EMPTY, at, 54.2, 16.5, true, null), "  ", null))
    }

    // Pixels of the quarter (top/left) that the stamp changed on a white frame.
    private fun stamped(corner: WmCorner, style: WmStyle, note: String = ""): Pair<Int, Int> {
        // An 800 × 600 frame cut at 400 and 300, so each quarter is 400 × 300 pixels.
        val bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val lines = watermarkLines(place, DocShot(Uri.EMPTY, at, 54.2, 16.5, false, null), note, "Solar")
        burnWatermark(bm, lines, corner, style, note.isNotBlank())
        fun changed(x0: Int, y0: Int) = (x0 until x0 + 400).sumOf { x -> (y0 until y0 + 300).count { y -> bm.getPixel(x, y) != Color.WHITE } }
        // Only TR and BL are passed in, so corner.top alone decides the order. The pair is (pixels
        // changed in the stamp's quarter, pixels changed in the diagonally opposite one).
        return if (corner.top) changed(400, 0) to changed(0, 300) else changed(0, 300) to changed(400, 0)
    }

    @Test
    fun stampSitsInTheChosenCornerAndFollowsTheStyle() {
        val (inCorner, opposite) = stamped(WmCorner.TR, WmStyle())
        assertTrue(inCorner > 0)
        // The stamp must not spill into the opposite quarter.
        assertEquals(0, opposite)
        // A background and a larger text cover more of the frame; a long note adds lines.
        assertTrue(stamped(WmCorner.BL, WmStyle(bgAlpha = 0)).first < stamped(WmCorner.BL, WmStyle(bgAlpha = 60)).first)
        assertTrue(stamped(WmCorner.BL, WmStyle(scale = 0.7f)).first < stamped(WmCorner.BL, WmStyle(scale = 1.6f)).first)
        // The note is drawn only when it is not blank, and this long one wraps onto more lines, so
        // more pixels change.
        assertTrue(stamped(WmCorner.BL, WmStyle()).first < stamped(WmCorner.BL, WmStyle(), "opryskano cały sad od strony drogi, rząd 1–40 i rząd 41–80").first)
    }

    @Test
    fun thumbnailsKeepTheRatioAndNeverGrow() {
        val big = File(ctx.cacheDir, "big.jpg").apply {
            outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        val small = File(ctx.cacheDir, "small.jpg").apply {
            outputStream().use { Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        fun shot(f: File) = DocShot(Uri.fromFile(f), at, 54.2, 16.5, false, f)
        // The longer side is brought to the bound and the 3:2 ratio is kept: 3000 × 2000 becomes
        // 240 × 160, or 1800 × 1200.
        thumbAt240(ctx, shot(big))!!.let { assertEquals(240 to 160, it.width to it.height) }
        thumbAt1800(ctx, shot(big))!!.let { assertEquals(1800 to 1200, it.width to it.height) }
        // A 100 × 50 image already fits within 240, so it comes back at its own size, not
        // enlarged.
        thumbAt240(ctx, shot(small))!!.let { assertEquals(100 to 50, it.width to it.height) }
        // A file that does not exist gives null.
        assertNull(thumbAt240(ctx, shot(File(ctx.cacheDir, "none.jpg"))))
    }
}
