/*
 * Renders one row of a lazy grid: each note-and-photo pair in items[index] becomes an equal-width
 * tile, and tapping a tile runs a NoteTapHandler that shares the viewing, editing and
 * readingNote states.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class NotesScreenRowsItem(
    private val items: List<List<Pair<NoteItem, Photo?>>>,
    private val viewing: MutableState<NoteItem?>,
    private val editing: MutableState<NoteItem?>,
    private val readingNote: MutableState<NoteItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's count must equal items.size.
        val row = items[index]
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            for ((noteItem, photo) in row) {
                Box(Modifier.weight(1f)) {
                    // Keyed on noteItem, so the tap handler is rebuilt only when this tile's note
                    // changes.
                    val onClick = remember(noteItem) {
                        NoteTapHandler(noteItem, viewing, editing, readingNote)
                    }
                    NoteTile(noteItem, photo, onClick)
                }
            }
            // Empty cells keep the tiles of a short last row at a third of the width.
            repeat(3 - row.size) {
                // Example: a row of 1 adds 2 empty cells, so the tile gets one of 3 equal weights.
                Box(Modifier.weight(1f)) {}
            }
        }
    }
}
