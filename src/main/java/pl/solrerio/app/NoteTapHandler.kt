/*
 * Tap callback for one note that stores it in viewing, editing or readingNote, checked in that
 * order: photo, then mine, else reading. Notes with id zero or below select nothing.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class NoteTapHandler(
    private val note: NoteItem,
    private val viewing: MutableState<NoteItem?>,
    private val editing: MutableState<NoteItem?>,
    private val readingNote: MutableState<NoteItem?>,
) : () -> Unit {
    override fun invoke() {
        if (note.id > 0) when {
            note.isPhoto -> viewing.value = note
            note.mine -> editing.value = note
            else -> readingNote.value = note
        }
    }
}
