/*
 * Renders a MarkerRow for one marker and wires its three callbacks. The first saves a copy with
 * the status toggled through MarkerStore, then bumps the reload counter. The second selects the
 * marker for editing. The third selects it for guiding.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MarkerRowContent(
    private val marker: Marker,
    private val ctx: Context,
    private val reload: MutableIntState,
    private val editing: MutableState<Marker?>,
    private val guiding: MutableState<Marker?>,
) {
    @Composable
    operator fun invoke() {
        MarkerRow(
            marker,
            {
                // Toggles the marker between done and todo, stamping the completion time when done.
                save(
                    ctx,
                    reload,
                    marker.copy(
                        status = if (marker.done) "todo" else "done",
                        doneAt = if (marker.done) null else System.currentTimeMillis(),
                    ),
                )
            },
            { editing.value = marker },
            { guiding.value = marker },
        )
    }
}

/** Zapis zadania z wiersza listy; [reload] odświeża listę. */
private fun save(ctx: Context, reload: MutableIntState, marker: Marker) {
    // The counter is bumped only after the store call returns, so the list reloads with the
    // toggled status already saved.
    MarkerStore.save(ctx, marker)
    reload.intValue++
}
