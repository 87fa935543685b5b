package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Server-row click: expand/collapse if synced, else toast and (if anything is queued) kick a sync. */
internal class TripsScreenServerClick(
    private val row: TripRow,
    private val ctx: Context,
    private val queued: Int,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (row.onServer) {
            // Tapping the already expanded row collapses it, so at most one row is expanded.
            expandedId.value = if (expandedId.value == row.id) null else row.id
        } else {
            Toast.makeText(ctx, "Przejazd jeszcze nie jest na serwerze", Toast.LENGTH_SHORT).show()
            // queued is the count captured when this handler was built and is not re-read on
            // click.
            if (queued > 0) Upload.enqueue(ctx)
        }
    }
}
