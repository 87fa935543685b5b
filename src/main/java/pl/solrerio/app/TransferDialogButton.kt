package pl.solrerio.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Adds the id only when it is absent, so toggling never puts the same id in the list twice.
 */
private fun SnapshotStateList<Int?>.togglePlace(place: TransferPlace) {
    if (contains(place.id)) remove(place.id) else add(place.id)
}

private fun SnapshotStateList<Int?>.setPlace(place: TransferPlace, selected: Boolean) {
    if (selected) add(place.id) else remove(place.id)
}

// Confirm button of the transfer dialog: usable once a destination is chosen, the places are loaded
// and either everything or at least one item is selected.
@Composable
internal fun TransferDialogButton(confirmTransfer: MutableState<Boolean>, selectedItemIds: SnapshotStateList<Int?>, destinationPlaceId: MutableState<Int?>, availablePlaces: MutableState<List<TransferPlace>?>, sendAll: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmTransfer.value = true },
        enabled = destinationPlaceId.value != null &&
            availablePlaces.value != null &&
            (sendAll.value || selectedItemIds.isNotEmpty()),
    ) {
        // The count shown is the list size, so it changes with every id added or removed.
        Text(if (sendAll.value) "Przekaż wszystko" else "Przekaż wybrane (${selectedItemIds.size})")
    }
}
