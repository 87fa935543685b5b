/*
 * Deletes the photo behind a note item, then clears the viewed item and increments the reload
 * counter.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Usuniecie zdjecia i zamkniecie podgladu z odswiezeniem listy.
suspend fun deleteNotePhoto(
    context: Context,
    n: NoteItem,
    viewing: MutableState<NoteItem?>,
    reload: MutableIntState,
) {
    deletePhoto(context, Photo(n.id, n.clientId, n.at))
    // These two updates run only if deletePhoto returns without throwing.
    viewing.value = null
    reload.intValue = reload.intValue + 1
}
