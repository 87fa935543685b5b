/*
 * Shows a dialog for choosing which team members a marker is shared with. On first composition it
 * loads the current user's team members on the IO dispatcher, showing a spinner until they arrive
 * and a message if the list is empty. The selection starts from the marker's existing sharedWith
 * entries and is kept as an observable list of user ids that the chips toggle. Confirming sets
 * busy, which disables the save button, then launches shareMarkerAndDismiss in the composition's
 * scope with the selection, busy state and onDismiss.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MarkerTeamDialog(m: Marker, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads the user id once, so Prefs is not rebuilt on each recomposition.
    val myId = remember { Prefs(context).userId }
    // Null means the members have not loaded yet, which the when below uses to show the spinner
    // instead of the empty-team message.
    val members = remember { mutableStateOf<List<AdminTeamMember>?>(null) }
    val selected = remember {
        // Seeds the selection with the first component of each sharedWith entry, which is then
        // compared against member user ids.
        mutableStateListOf<Int>().apply { addAll(m.sharedWith.map { it.first }) }
    }
    val busy = remember { mutableStateOf(false) }

    // The Unit key makes the load run once while the dialog stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        members.value = withContext(Dispatchers.IO) { teamMembersFor(context, myId) }
    }

    // Flips one member, for example with selected [3], tapping member 3 gives [] and tapping
    // member 5 gives [5].
    fun toggle(member: AdminTeamMember) {
        if (selected.contains(member.userId)) selected.remove(member.userId)
        else selected.add(member.userId)
    }

    fun applySelection(userIds: Set<Int>) {
        // busy is set before launching so the save button disables at once and a quick second tap
        // cannot start another share.
        busy.value = true
        scope.launch { shareMarkerAndDismiss(context, m, selected, busy, onDismiss) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsMarkerUi.shareTaskTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null or blank note falls back to a placeholder label.
                Text(
                    m.note?.takeIf { it.isNotBlank() } ?: "(bez notatki)",
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Zaznaczeni zobaczą je u siebie w Zadaniach, mogą je zmienić i odhaczyć jako zrobione.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                val list = members.value
                when {
                    list == null -> CircularProgressIndicator()
                    list.isEmpty() -> Text("Nie jesteś w żadnym zespole z innymi osobami.", style = MaterialTheme.typography.bodySmall)
                    else -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Select-all / deselect-all toggle.
                        if (list.size > 1) {
                            // True only when every member in list is selected.
                            val allSelected = list.all { selected.contains(it.userId) }
                            // When not every member is selected, tapping replaces the selection
                            // with exactly the list's ids, for example list ids 1, 2, 3 with
                            // selected {1, 9} becomes {1, 2, 3}.
                            FilterChip(
                                selected = allSelected,
                                onClick = {
                                    if (allSelected) selected.clear()
                                    else {
                                        // Clearing first keeps ids from appearing twice in the
                                        // state list and drops any id not in list.
                                        selected.clear()
                                        selected.addAll(list.map { it.userId })
                                    }
                                },
                                label = ComposableSingletonsMarkerUi.allMembersChipLabel
                            )
                        }
                        // Each chip reads selected directly, so toggling recomposes it with the
                        // new checked state.
                        for (mem in list) {
                            FilterChip(
                                selected = selected.contains(mem.userId),
                                onClick = { toggle(mem) },
                                label = { Text(mem.name) }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { applySelection(selected.toSet()) }, enabled = !busy.value, content = ComposableSingletonsMarkerUi.shareSaveButtonText)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsMarkerUi.shareCancelButtonText)
        }
    )
}
