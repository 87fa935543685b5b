/*
 * Sends only the fields of an edited mileage row that differ from their starting values to Remote.
 * The first exception stops the remaining writes and comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

fun saveMileageEdit(row: MileageRow, rowPlate: String, ctx: Context, startEdit: Pair<Boolean, Double>?, endEdit: Pair<Boolean, Double>?, purposes: SnapshotStateMap<String, String>, category: MutableState<String>, plate: MutableState<String>, purposesOrig: MutableState<Map<String, String>>, dayNote: MutableState<String>, dayNoteOrig: MutableState<String>): Result<Unit> = runCatching {
    // Category is set with one call per id, while plate sends all ids together.
    if (category.value != row.category) row.ids.forEach { Remote.setCategory(ctx, it, category.value) }
    if (plate.value != rowPlate) Remote.setPlate(ctx, row.ids, plate.value)
    // The start reading goes to the first id and the end reading to lastId.
    startEdit?.let { Remote.setOdometer(ctx, row.id, "start", it.second) }
    endEdit?.let { Remote.setOdometer(ctx, row.lastId, "end", it.second) }
    // Trimmed text is compared, so whitespace-only edits are skipped, and a missing original
    // counts as empty.
    purposes.forEach { (k, v) -> if (v.trim() != purposesOrig.value[k].orEmpty()) Remote.saveVisit(ctx, row.date, k, v.trim()) }
    if (dayNote.value.trim() != dayNoteOrig.value) Remote.saveDayNote(ctx, row.date, dayNote.value.trim())
}
