package pl.solrerio.app

import android.content.Context
import android.net.Uri

/** Obrazek z [uri] (galeria, aparat) jako JPEG do wysyłki: obrócony wg EXIF, do 1920 px. */
fun prepareJpeg(ctx: Context, uri: Uri): ByteArray {
    val bm = thumbFor(ctx, uri, 1920)
    return try { uploadJpeg(bm) } finally { bm.recycle() }
}
