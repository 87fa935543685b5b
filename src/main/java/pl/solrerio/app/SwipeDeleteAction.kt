/*
 * A swipe callback that never deletes anything itself. It only puts the row into toDelete, and
 * only when the trip is not recording; otherwise it shows a toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SwipeDeleteAction(
    private val row: TripRow,
    private val ctx: Context,
    private val toDelete: MutableState<TripRow?>,
) : () -> Unit {
    override fun invoke() {
        if (row.recording) {
            Toast.makeText(ctx, "Najpierw zakończ nagrywanie", Toast.LENGTH_SHORT).show()
        } else {
            toDelete.value = row
        }
    }
}
