/*
 * Saves an expanded mileage row's edited purposes and note off the main thread, then clears the
 * busy flag whatever the outcome and reports the result in a toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mileageExpandedSave(
    purposes: SnapshotStateMap<String, String>, ctx: Context, r: MileageRow,
    orig: MutableState<Map<String, String>>, note: MutableState<String>,
    noteOrig: MutableState<String>, busy: MutableState<Boolean>,
) {
    val res = withContext(Dispatchers.IO) { saveMileageExpanded(purposes, ctx, r, orig, note, noteOrig) }
    busy.value = false
    res.onSuccess {
        // On success, the trimmed current values become the new baselines that are passed as orig
        // and noteOrig to the next save.
        orig.value = purposes.toMap().mapValues { it.value.trim() }
        noteOrig.value = note.value.trim()
        Toast.makeText(ctx, "Zapisano", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
}
