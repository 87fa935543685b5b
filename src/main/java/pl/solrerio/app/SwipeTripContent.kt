package pl.solrerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SwipeTripContent(
    private val row: TripRow,
    private val catOverride: SnapshotStateMap<String, String>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(swipeTrip: ColumnScope) {
        // The click lambda is rebuilt only when onOpen or row changed. Otherwise the stored
        // instance is reused, so TripExpanded gets the same argument.
        // row.id is read when the click happens, not when the lambda is built.
        val onOpenTrip = remember(onOpen, row) { { onOpen(row.id) } }
        TripExpanded(row, onOpenTrip, catOverride)
    }
}
