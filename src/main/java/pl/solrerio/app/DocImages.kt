package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

// Obrazy zdjęć dokumentacji: odczyt z URI z obrotem wg EXIF i kompresja JPEG do wysyłki.

/** Najdłuższy bok zdjęcia wysyłanego na serwer. */
private const val UPLOAD_PX = 1920

/**
 * Zdjęcie z [uri] zmniejszone tak, by dłuższy bok miał najwyżej [maxPx] (bez powiększania),
 * obrócone wg EXIF. Nieczytelny plik – IOException.
 */
fun thumbFor(ctx: Context, uri: Uri, maxPx: Int): Bitmap {
    val cr = ctx.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longSide = maxOf(bounds.outWidth, bounds.outHeight)
    if (longSide <= 0) throw IOException("nieczytelne zdjęcie")
    // Dekodowanie z próbkowaniem (potęga 2), potem dokładne zmniejszenie do maxPx.
    var sample = 1
    while (longSide / (sample * 2) >= maxPx) sample *= 2
    val raw = cr.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("nieczytelne zdjęcie")
    val degrees = runCatching {
        cr.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees }
    }.getOrNull() ?: 0
    val k = minOf(1f, maxPx.toFloat() / maxOf(raw.width, raw.height))
    if (k >= 1f && degrees == 0) return raw
    val m = Matrix().apply { postScale(k, k); postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
}

/** Zdjęcie do znakowania: pełna rozdzielczość (do 4096 px), bitmapa modyfikowalna. */
internal fun loadForDoc(ctx: Context, uri: Uri): Bitmap {
    val bm = thumbFor(ctx, uri, 4096)
    return if (bm.isMutable) bm else bm.copy(Bitmap.Config.ARGB_8888, true).also { bm.recycle() }
}

/** JPEG do wysyłki: dłuższy bok najwyżej 1920 px, jakość 85. */
internal fun uploadJpeg(bm: Bitmap): ByteArray {
    val k = minOf(1f, UPLOAD_PX.toFloat() / maxOf(bm.width, bm.height))
    val small = if (k < 1f) Bitmap.createScaledBitmap(bm, (bm.width * k).toInt(), (bm.height * k).toInt(), true) else bm
    val out = ByteArrayOutputStream()
    small.compress(Bitmap.CompressFormat.JPEG, 85, out)
    if (small !== bm) small.recycle()
    return out.toByteArray()
}
