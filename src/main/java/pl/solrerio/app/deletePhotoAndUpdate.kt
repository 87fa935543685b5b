/*
 * Deletes a photo via deleteTeamDoc on the IO dispatcher and toasts the outcome; only on success
 * it drops the photo from the list and selection, then calls onDeleted.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePhotoAndUpdate(
    ctx: Context,
    photo: Photo,
    onDeleted: () -> Unit,
    photos: MutableState<List<Photo>>,
    selected: MutableState<Set<Int>>,
) {
    val result = withContext(Dispatchers.IO) { deleteTeamDoc(ctx, photo) }
    val msg = result.fold({ "Usunięto zdjęcie" }, { "Nie udało się: ${it.message}" })
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    // On failure both states stay unchanged, so the photo remains shown.
    if (result.isSuccess) {
        photos.value = photos.value.filter { it.id != photo.id }
        selected.value = selected.value - photo.id
        onDeleted()
    }
}
