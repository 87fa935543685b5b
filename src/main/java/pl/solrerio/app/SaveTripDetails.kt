/*
 * Runs saveTripExpanded on the IO dispatcher, then reports the outcome in a toast once back on the
 * caller's context. On success, the trimmed purpose and note become the new originals, and
 * catOverride takes the saved category.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTripDetails(
    row: TripRow, ctx: Context, place: String, day: String,
    cat: MutableState<String>, purpose: MutableState<String>, purposeOrig: MutableState<String>,
    note: MutableState<String>, noteOrig: MutableState<String>, busy: MutableState<Boolean>,
    catOverride: SnapshotStateMap<String, String>,
) {
    val result = withContext(Dispatchers.IO) {
        saveTripExpanded(row, ctx, place, day, cat, purpose, purposeOrig, note, noteOrig)
    }
    // busy is cleared whether the save succeeded or failed, and before any toast is shown.
    busy.value = false
    if (result.isSuccess) {
        purposeOrig.value = purpose.value.trim()
        noteOrig.value = note.value.trim()
        // Odznaka rodzaju na wierszu od razu z zapisanym rodzajem, jak po jej przełączeniu.
        catOverride[row.id] = cat.value
        Toast.makeText(ctx, "Zapisano", Toast.LENGTH_SHORT).show()
    }
    // This runs only on failure, so the state values above stay as they were.
    result.exceptionOrNull()?.let { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
}
