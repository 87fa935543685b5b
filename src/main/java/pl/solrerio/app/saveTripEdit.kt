/*
 * Writes a trip edit to Remote in order. Any thrown error skips the later writes and comes back as
 * a failed Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

fun saveTripEdit(
    row: TripRow,
    ctx: Context,
    place: String?,
    day: String,
    cat: MutableState<String>, purpose: MutableState<String>, note: MutableState<String>,
): Result<Unit> = runCatching {
    if (cat.value != row.category) Remote.setCategory(ctx, row.id, cat.value)

    // Private trips never save a purpose, but the day note below is still written.
    if (place != null && cat.value != "private") {
        Remote.saveVisit(ctx, day, place, purpose.value.trim())
    }

    Remote.saveDayNote(ctx, day, note.value.trim())
}
