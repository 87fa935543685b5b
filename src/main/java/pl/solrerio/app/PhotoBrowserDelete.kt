package pl.solrerio.app

import android.content.Context

/** Usuwa zdjęcie i wywołuje [onDeleted]. */
private suspend fun deleteThenNotify(context: Context, photo: Photo, onDeleted: () -> Unit) {
    // Deletion runs first; if it throws, onDeleted is never called.
    deletePhoto(context, photo)
    onDeleted()
}
