/*
 * Runs addMarkerHere and clears the adding flag. On success it opens the new marker for editing
 * and bumps the reload counter. On failure it shows the error message in a long toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class AddMarkerAction(
    private val ctx: Context,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<Marker?>,
    private val reload: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = runCatching { addMarkerHere(ctx) }
        // This is cleared before branching, so the adding state ends on both success and failure.
        adding.value = false
        r.onSuccess {
            editing.value = it
            reload.intValue += 1
        }
            .onFailure {
                Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show()
            }
    }
}
