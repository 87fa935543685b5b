package pl.solrerio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Znak wodny zdjęć dokumentacji: wiersze (obiekt, data i godzina, współrzędne, adres, firma,
// notatka) w wybranym rogu, na półprzezroczystym tle.

private val WM_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm")

/**
 * Wiersze znaku: nazwa obiektu, data i godzina zdjęcia, współrzędne ("≈", gdy to środek obiektu,
 * nie fix GPS), adres (gdy jest), firma i region (gdy są) i na końcu notatka (gdy niepusta).
 */
fun watermarkLines(place: DocPlace, shot: DocShot, note: String, company: String?): List<String> = listOfNotNull(
    place.name,
    WM_TIME.format(Instant.ofEpochMilli(shot.takenAt).atZone(ZoneId.systemDefault())),
    (if (shot.approx) "≈ " else "") + "%.5f, %.5f".format(Locale.US, shot.lat, shot.lon),
    shot.address?.ifBlank { null },
    company?.ifBlank { null },
    note.trim().ifBlank { null },
)

/**
 * Rysuje znak na płótnie [w]×[h]. Wielkość tekstu rośnie z krótszym bokiem i skalą stylu; pierwszy
 * wiersz pogrubiony. Przy [hasNote] ostatni wiersz to notatka – łamana na najwyżej dwie linijki.
 */
fun drawWatermark(canvas: Canvas, w: Int, h: Int, lines: List<String>, corner: WmCorner, style: WmStyle, hasNote: Boolean) {
    if (lines.isEmpty() || w <= 0 || h <= 0) return
    val size = minOf(w, h) * 0.032f * style.scale
    val pad = size * 0.5f
    val lineH = size * 1.25f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; color = Color.WHITE; setShadowLayer(size / 8, 0f, 0f, Color.BLACK)
    }
    val maxW = w * 0.9f - 2 * pad
    val rows = if (hasNote) lines.dropLast(1) + wrapNote(lines.last(), paint.apply { typeface = style.regular }, maxW) else lines
    fun tf(i: Int) = if (i == 0) style.bold else style.regular
    val textW = rows.indices.maxOf { paint.typeface = tf(it); paint.measureText(rows[it]) }.coerceAtMost(maxW)
    val boxW = textW + 2 * pad
    val boxH = rows.size * lineH + 2 * pad
    val margin = size * 0.8f
    val x0 = if (corner.left) margin else w - margin - boxW
    val y0 = if (corner.top) margin else h - margin - boxH
    if (style.bgAlpha > 0) {
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(style.bgAlpha * 255 / 100, 0, 0, 0) }
        canvas.drawRoundRect(RectF(x0, y0, x0 + boxW, y0 + boxH), size * 0.4f, size * 0.4f, bg)
    }
    paint.textAlign = if (corner.left) Paint.Align.LEFT else Paint.Align.RIGHT
    val x = if (corner.left) x0 + pad else x0 + boxW - pad
    rows.forEachIndexed { i, row ->
        paint.typeface = tf(i)
        canvas.drawText(row, x, y0 + pad + i * lineH + size, paint)
    }
}

/** Znak wodny wpalony w zdjęcie [bm] (bitmapa modyfikowalna). */
fun burnWatermark(bm: Bitmap, lines: List<String>, corner: WmCorner, style: WmStyle, hasNote: Boolean) =
    drawWatermark(Canvas(bm), bm.width, bm.height, lines, corner, style, hasNote)

// Notatka w jednej linijce albo złamana na spacji w dwóch; reszta za długa – ucięta z „…".
private fun wrapNote(note: String, paint: Paint, maxW: Float): List<String> {
    if (paint.measureText(note) <= maxW) return listOf(note)
    val fit = paint.breakText(note, true, maxW, null)
    val cut = note.lastIndexOf(' ', fit).takeIf { it > 0 } ?: fit
    val rest = note.substring(cut).trim()
    val second = if (paint.measureText(rest) <= maxW) rest
        else rest.take(paint.breakText(rest, true, maxW - paint.measureText("…"), null)) + "…"
    return listOf(note.substring(0, cut).trim(), second)
}
