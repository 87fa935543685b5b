/*
 * For each URI, while fewer than five images are held, prepareJpeg builds JPEG bytes on
 * Dispatchers.IO. The bytes and a decoded preview are then appended together. A failed read shows
 * a toast and skips that URI.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dokłada wybrane obrazki (najwyżej 5): JPEG przygotowywany na Dispatchers.IO
 * i bitmapa do podglądu — bez blokowania UI.
 */
suspend fun pickFeedbackImages(
    uris: List<Uri>, images: SnapshotStateList<ByteArray>,
    context: Context, previews: SnapshotStateList<Bitmap>,
) { uris.forEach { uri ->
    if (images.size < 5) {
        // The cap is rechecked for each URI, so with 3 images held and 4 picked, only 2 are added.
        withContext(Dispatchers.IO) { runCatching { prepareJpeg(context, uri) } }
            .onSuccess { b ->
                images.add(b)
                previews.add(BitmapFactory.decodeByteArray(b, 0, b.size))
            }
            .onFailure { t ->
                Toast.makeText(context, "Nie da się odczytać obrazka: ${t.message}", Toast.LENGTH_LONG).show()
            }
    }
} }
