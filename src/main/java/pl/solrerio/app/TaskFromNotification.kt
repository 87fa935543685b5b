/*
 * Opens the task editor for a task named by a client id taken from a notification. It looks first
 * among tasks waiting on the phone, then on the server, then among notes saved last, and closes
 * when none is found. Saving or deleting bumps MarkerEvents.changed, which the task list watches
 * in order to reload.
 */
package pl.solrerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zadanie otwarte z powiadomienia (MainActivity, "marker_client_id"): szuka go w telefonie, potem na serwerze, i otwiera edytor. */
@Composable
fun TaskFromNotification(clientId: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on clientId, so a new id clears the earlier task before the lookup runs again.
    var marker by remember(clientId) { mutableStateOf<Marker?>(null) }
    LaunchedEffect(clientId) {
        marker = MarkerStore.pending(ctx).firstOrNull { it.clientId == clientId }
            ?: withContext(Dispatchers.IO) { findMarkerByClientId(ctx, clientId) }
            ?: MarkerNoteReceiver.lastSaved[clientId]
        // When all three lookups miss, the screen closes at once and no dialog is shown.
        if (marker == null) onDismiss()
    }
    marker?.let { m ->
        MarkerDialog(m, onDismiss,
            onSave = { MarkerStore.save(ctx, it); MarkerEvents.changed++; onDismiss() },
            onDelete = { MarkerStore.delete(ctx, m.clientId); MarkerEvents.changed++; onDismiss() },
            canDelete = m.mine)
    }
}
