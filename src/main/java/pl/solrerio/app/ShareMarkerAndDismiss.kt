/*
 * Shares the marker with the selected user ids off the main thread, then clears busy. Success
 * bumps MarkerEvents.changed and dismisses; failure shows a long toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareMarkerAndDismiss(
    ctx: Context,
    marker: Marker,
    sel: SnapshotStateList<Int>,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    // shareMarker returns a Result, so request errors arrive here as a failure instead of being
    // thrown.
    val res = withContext(Dispatchers.IO) { shareMarker(ctx, marker, sel) }
    busy.value = false
    res.onSuccess { MarkerEvents.changed++; onDismiss() }
    res.onFailure {
        Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
