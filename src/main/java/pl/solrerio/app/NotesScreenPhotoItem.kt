/*
 * Shows the photo at index as a note row whose note carries the photo's clientId and takenAt.
 */
package pl.solrerio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NotesScreenPhotoItem(private val items: List<Photo>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val photo = items[index]
        // Placeholder note for a photo that has not been uploaded yet.
        val item = NoteItem("photo", 0, photo.clientId, null, null, "czeka na wysłanie", photo.takenAt, "", true, false)
        // Both callbacks do nothing, so this row ignores taps.
        NoteRow(item, photo, {}, {})
    }
}
