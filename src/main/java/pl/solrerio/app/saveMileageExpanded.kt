/*
 * Saves the changed visit purposes and the day note for an expanded row. Any exception becomes a
 * failed Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

fun saveMileageExpanded(purposes: SnapshotStateMap<String, String>, ctx: Context, row: MileageRow, orig: MutableState<Map<String, String>>, note: MutableState<String>, noteOrig: MutableState<String>): Result<Unit> = runCatching {
    // Keys absent from orig compare as empty, so only non-blank new purposes are saved.
    purposes.forEach { (k, v) -> if (v.trim() != orig.value[k].orEmpty()) Remote.saveVisit(ctx, row.date, k, v.trim()) }
    if (note.value.trim() != noteOrig.value) Remote.saveDayNote(ctx, row.date, note.value.trim())
}
