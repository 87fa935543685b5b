/*
 * Draws the NoteRow at idx of a fixed list and turns a tap into a selection by setting one of
 * three shared MutableStates. The row's edit action sets editing directly, whatever kind of note
 * it is.
 */
package pl.solrerio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ItemContent(
    private val items: List<NoteItem>,
    private val viewing: MutableState<NoteItem?>,
    private val editing: MutableState<NoteItem?>,
    private val readingNote: MutableState<NoteItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // An idx outside items throws IndexOutOfBoundsException.
        val item = items[idx]
        NoteRow(item, null,
            onClick = {
                when {
                    // Photo is checked before mine, so a photo flagged mine opens in viewing, not
                    // editing.
                    item.isPhoto -> viewing.value = item
                    item.mine -> editing.value = item
                    else -> readingNote.value = item
                }
            },
            onEdit = { editing.value = item })
    }
}
