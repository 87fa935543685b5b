/*
 * Saves a trip edit like saveTripEdit, but purpose and note are sent only when their trimmed text
 * differs from the loaded originals.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Zapisuje tylko pola zmienione względem wczytanych wartości. */
fun saveTripExpanded(
    row: TripRow,
    ctx: Context,
    place: String?,
    day: String,
    cat: MutableState<String>,
    purpose: MutableState<String>,
    purposeOrig: MutableState<String>,
    note: MutableState<String>,
    noteOrig: MutableState<String>,
): Result<Unit> = runCatching {
    if (cat.value != row.category) Remote.setCategory(ctx, row.id, cat.value)

    // The trimmed text is what gets both compared and saved.
    val nowP = purpose.value.trim()
    if (place != null && cat.value != "private" && nowP != purposeOrig.value) {
        Remote.saveVisit(ctx, day, place, nowP)
    }

    val nowN = note.value.trim()
    // Unlike saveTripEdit, the note is also skipped for private trips.
    if (cat.value != "private" && nowN != noteOrig.value) {
        Remote.saveDayNote(ctx, day, nowN)
    }
}
