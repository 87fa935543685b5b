package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState

/** Usuwa zdjęcie i zwiększa [reload], by pasek się przeładował. */
private suspend fun deleteFromStrip(
    context: Context,
    photo: Photo,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    deletePhoto(context, photo)
    // The counter changes only after deletion succeeds, forcing the strip to reload.
    reload.intValue += 1
    onChanged()
}
