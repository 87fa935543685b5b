/*
 * Writes back, on the IO dispatcher, only the entries whose trimmed text differs from the loaded
 * originals, then shows a toast with the outcome.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTripPurposeChanges(
    ctx: Context,
    day: String,
    values: SnapshotStateMap<String, String>,
    origState: MutableState<Map<String, String>>,
    noteState: MutableState<String>,
    noteOrigState: MutableState<String>,
    busyState: MutableState<Boolean>,
    onDone: () -> Unit
) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            // One failure aborts the remaining saves, but saves made before it stay written.
            values.forEach { (stop, v) ->
                val orig = origState.value[stop] ?: ""
                // Originals are compared untrimmed, so a loaded value with surrounding spaces is
                // resaved trimmed even when unedited.
                if (v.trim() != orig) Remote.saveVisit(ctx, day, stop, v.trim())
            }
            if (noteState.value.trim() != noteOrigState.value) Remote.saveDayNote(ctx, day, noteState.value.trim())
        }
    }
    Toast.makeText(ctx, if (r.isSuccess) "Zapisano" else "Nie udało się: ${r.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
    // Success runs onDone; failure only resets busyState.
    if (r.isSuccess) onDone() else busyState.value = false
}
