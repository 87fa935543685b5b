/*
 * Runs saveTripEdit on the IO dispatcher, then, back in the calling context, clears busy and shows
 * a toast with the outcome. onSaved runs only after success.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveTripEditAndNotify(
    row: TripRow,
    ctx: Context,
    place: String?,
    day: String,
    cat: MutableState<String>,
    purpose: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    onSaved: () -> Unit,
) {
    val r = withContext(Dispatchers.IO) {
        saveTripEdit(row, ctx, place, day, cat, purpose, note)
    }
    // busy is cleared for both outcomes, so a failed save also releases the busy state.
    busy.value = false
    r.onSuccess { Toast.makeText(ctx, "Zapisano", Toast.LENGTH_SHORT).show(); onSaved() }
    r.onFailure {
        Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
