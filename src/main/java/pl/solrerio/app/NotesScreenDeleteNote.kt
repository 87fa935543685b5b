package pl.solrerio.app

import android.content.Context

// Usuniecie notatki lub zdjecia po stronie serwera.
suspend fun deleteNote(context: Context, item: NoteItem) = runCatching {
    // Failures are returned in the Result, never thrown to the caller.
    NotesApi.delete(context, item.id)
}
