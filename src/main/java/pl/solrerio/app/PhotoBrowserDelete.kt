package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Usuwa zdjęcie i wywołuje [onDeleted]. */
private suspend fun deleteThenNotify(context: Context, photo: Photo, onDeleted: () -> Unit) {
    // Deletion runs first; if it throws, onDeleted is never called.
    deletePhoto(context, photo)
    onDeleted()
}

/** Zdjęcie z paska na cały ekran; po usunięciu [onDeleted] i zamknięcie. */
@Composable
fun PhotoBrowser(photo: Photo, onDeleted: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    PhotoViewer(photo, "", onDelete = { deleteThenNotify(context, it) { onDeleted(); onClose() } }, onClose = onClose)
}
