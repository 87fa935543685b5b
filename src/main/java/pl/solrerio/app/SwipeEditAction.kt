/*
 * A swipe callback that puts the row into editing only for trips already on the server. Other
 * trips get a short toast instead.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SwipeEditAction(
    private val row: TripRow,
    private val ctx: Context,
    private val editing: MutableState<TripRow?>,
) : () -> Unit {
    override fun invoke() {
        if (row.onServer) editing.value = row
        else Toast.makeText(ctx, "Przejazd jeszcze nie jest na serwerze", Toast.LENGTH_SHORT).show()
    }
}
