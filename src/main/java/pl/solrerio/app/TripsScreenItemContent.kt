/*
 * Renders one row of the trips list: it takes the trip at the given index, applies any local
 * category override, picks a color by source, and passes the row with its swipe, edit, category
 * and expand handlers to SwipeTrip. Most handlers are remembered under keys, so recomposition
 * reuses them until a key changes. State such as the override map and the expanded id comes from
 * the caller, so every row reads the same values.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionNaming", "LongParameterList")
internal class TripsScreenItemContent(
    private val items: List<TripRow>,
    private val catOverride: SnapshotStateMap<String, String>,
    private val gpsColor: Color,
    private val tlColor: Color,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope,
    private val showArchived: MutableState<Boolean>,
    private val expandedId: MutableState<String?>,
    private val queued: Int,
    private val places: MutableState<List<String>>,
    private val toDelete: MutableState<TripRow?>,
    private val hidden: SnapshotStateList<String>,
    private val snackbar: SnackbarHostState,
    private val reload: MutableIntState,
    private val editing: MutableState<TripRow?>,
    private val onOpen: (String) -> Unit,
) {
    /**
     * Being an operator, an instance is called like a function; index must lie within items.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row0 = items[index]
        // A locally chosen category overrides the one stored on the trip
        val eco = catOverride[row0.id]
        // A trip stored as "private" with override "work" becomes a copy with "work"; items is
        // untouched.
        val row = if (eco != null) row0.copy(category = eco) else row0
        // Any source other than exactly "gps" gets tlColor.
        val color = if (row.source == "gps") gpsColor else tlColor
        val showArch = showArchived.value
        val list = places.value
        val onDelete = remember(row, ctx) { SwipeDeleteAction(row, ctx, toDelete) }
        // Keyed on the showArchived state object, not its value, so toggling archive view keeps
        // this handler.
        val onArchive = remember(ctx, coroutineScope, row, showArchived) {
            SwipeArchiveAction(row, showArchived, hidden, ctx, coroutineScope, snackbar, reload)
        }
        // A null placementSpec turns off the slide animation when rows move.
        val modifier = with(itemScope) { Modifier.animateItem(placementSpec = null) }
        val onEdit = remember(row, ctx) { SwipeEditAction(row, ctx, editing) }
        // Only one id is stored, so at most one row is expanded.
        val isExpanded = expandedId.value == row.id
        // Not remembered, so it is rebuilt on every recomposition.
        val content = SwipeTripContent(row, catOverride, onOpen)
        val onCategory = remember(row, coroutineScope, ctx) {
            TripsScreenCategoryToggle(row, catOverride, coroutineScope, ctx)
        }
        // queued is a plain Int key, so each new count builds a new handler.
        val onExpand = remember(row, ctx, queued, expandedId) {
            TripsScreenServerClick(row, ctx, queued, expandedId)
        }
        SwipeTrip(
            row, color, showArch, list, onDelete, onArchive, modifier, onEdit,
            isExpanded, content, onCategory, onExpand,
        )
    }
}
