package pl.solrerio.app

import android.content.Context
import android.net.Uri

/** Przetwarza zdjęcie z URI i kolejkuje pod [target]. */
private suspend fun addPhotoFromUri(context: Context, uri: Uri, target: PhotoTarget): Result<Unit> =
    runCatching { PhotoQueue.add(context, prepareJpeg(context, uri), target) }
