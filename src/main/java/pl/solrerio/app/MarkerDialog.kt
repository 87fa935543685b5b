/*
 * Shows a dialog for editing one marker's note and done state, alongside its coordinates, GPS
 * accuracy and, for other people's markers, who added and last changed it. Edits live in saveable
 * local state and reach the caller only through onSave, as a copy of the marker, so dismissing or
 * cancelling discards them. Delete is offered only when canDelete is true.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun MarkerDialog(
    marker: Marker,
    onDismiss: () -> Unit,
    onSave: (Marker) -> Unit,
    onDelete: () -> Unit,
    canDelete: Boolean,
) {
    // The context is read here during composition because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // Keying on clientId resets the draft when a different marker is shown, while keeping it
    // across configuration changes for the same one.
    var text by rememberSaveable(marker.clientId) { mutableStateOf(marker.note) }
    var isDone by rememberSaveable(marker.clientId) { mutableStateOf(marker.status == "done") }
    // On save the note is trimmed, and doneAt keeps an existing timestamp if the marker already
    // had one, takes the current time when newly checked, and is cleared when unchecked.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each change keeps at most 2000 characters, so a 2050-character paste keeps its
                // first 2000.
                OutlinedTextField(
                    value = text, onValueChange = { text = it.take(2000) }, modifier = Modifier.fillMaxWidth(),
                    minLines = 2, label = { Text("Treść") },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isDone, onCheckedChange = { isDone = it })
                    Text("Zrobione")
                }
                // Photos are tied to the marker through its clientId.
                PhotoStrip(PhotoTarget(marker = marker.clientId))
                // Współrzędne + dokładność GPS. Dotknięcie kopiuje pozycję do schowka,
                // obok jest ikona kopiowania.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            copyCoords(context, marker.lat, marker.lon)
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Accuracy is rounded to whole metres, so 4.6 shows as " · ±5 m"; a null
                    // accuracy adds nothing.
                    Text(
                        fmtCoords(marker.lat, marker.lon) + marker.accuracyM?.let { " · ±${it.roundToInt()} m" }.orEmpty(),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    CopyIcon(modifier = Modifier.size(18.dp))
                }
                // Autor + kto ostatnio edytował, tylko dla cudzych zadań.
                if (!marker.mine && marker.author != null) {
                    val author = marker.author
                    // With no updatedBy, only the author is shown.
                    val last = marker.updatedBy?.let { " · ostatnio zmienił(a) $it" }.orEmpty()
                    Text("Dodał(a) $author$last", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            DialogActions(
                onSave = {
                    val finalText = text.trim()
                    val doneNow = isDone
                    onSave(
                        marker.copy(
                            note = finalText,
                            status = if (doneNow) "done" else "todo",
                            doneAt = if (doneNow) marker.doneAt ?: System.currentTimeMillis() else null,
                        )
                    )
                },
                onCancel = onDismiss,
                onDelete = if (canDelete) onDelete else null,
                deleteDescription = "Usuń zadanie",
            )
        },
    )
}
