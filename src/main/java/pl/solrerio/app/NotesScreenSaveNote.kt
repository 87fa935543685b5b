/*
 * Picks create, photo-metadata save or note update from the item, inside runCatching.
 */
package pl.solrerio.app

import android.content.Context

// Zapis notatki lub metadanych zdjecia.
suspend fun saveNote(
    item: NoteItem?,
    context: Context,
    pid: Int?,
    text: String,
    sharedWith: List<Int>,
) = runCatching {
    // A null item means a new note, and photo items send no sharedWith list.
    if (item == null) NotesApi.create(context, pid, text, sharedWith)
    else if (item.isPhoto) NotesApi.photoMeta(context, item.id, pid, text)
    else NotesApi.update(context, item.id, pid, text, sharedWith)
    // The result of each call is discarded, so the function returns Result<Unit>.
    Unit
}
