/*
 * Compose UI for a single map marker: a team dialog that loads worker accounts and saves which
 * user ids may see the marker, a task dialog that is editable only for an assigned worker
 * attachment, and a modal bottom sheet with quick, navigation and team actions. The composables
 * hold only local UI state. Each change leaves through a callback or, in the team dialog, through
 * SupabaseClient.service calls launched in a scope tied to the composition. The worker-attachment
 * flag on Marker decides which controls appear: it hides editing, deleting and team assignment in
 * the sheet, and the delete button in the task dialog. A preview provider supplies one sample
 * marker for tooling previews.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Lets the user pick which members with the worker role belong to the marker's visible set, then
 * saves that set for marker.id. onConfirm runs only after the update call reports success.
 * onDismiss is wired to outside taps and the cancel button, and the dialog never calls it by
 * itself after saving.
 */
@Composable
fun MarkerTeamDialog(
    marker: Marker,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the team has not been fetched yet, and the save button stays disabled while it is
    // null. An empty list after fetching still enables it.
    var members by remember { mutableStateOf<List<AdminTeamMember>?>(null) }
    // Seeded from the marker at first composition so the rows can show the current picks. Because
    // it is a snapshot state list, each add or remove recomposes the rows that read it.
    var selected = remember { mutableStateListOf<Int>().also { list -> marker.visibleUserIds.forEach(list::add) } }
    // Only the save action sets this, never the initial fetch, so the spinner branch replaces the
    // list only while an update is in flight.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on marker.id, so the fetch runs again if the same dialog is recomposed for another
    // marker. The coroutine is cancelled when the dialog leaves composition.
    LaunchedEffect(marker.id) {
        try {
            val response = SupabaseClient.service.fetchAdminTeam()
            if (response.success) {
                // Roles are compared lowercased, so "Worker" and "WORKER" both pass. Members with
                // a null role or any other role are dropped. A missing data payload yields an
                // empty list, which shows the empty card.
                members = (response.data?.team ?: emptyList()).filter { it.role?.lowercase() == "worker" }
                // After a successful fetch the selection is reset to the marker's ids, which
                // discards any taps made while the request was pending.
                selected.clear()
                marker.visibleUserIds.forEach(selected::add)
            } else {
                // The server's error text is preferred, with a fixed message when the response
                // carries none.
                error = response.error ?: "Nie udalo sie pobrac ekipy"
            }
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Turning off the platform default width removes the system's width limit on dialogs, so
    // fillMaxWidth(0.92f) on the Surface sets the actual width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .border(1.dp, SolrerioBorder, RoundedCornerShape(18.dp))
        ) {
            // The whole dialog body scrolls. The member list inside it has its own scroll, capped
            // at 320.dp by heightIn, which gives the inner list a finite height inside this
            // scrolling column.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                AdminPanelTag("Ekipa")
                androidx.compose.material3.Text(
                text = "Kogo widac i edytuje?",
                style = AdminSection,
                fontWeight = SolrerioFontWeight.Heavy,
                color = MaterialTheme.colorScheme.onSurface,
                letterSpacing = (-0.03).em
            )
                androidx.compose.material3.Text(
                    text = marker.title,
                    style = AdminBody,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Branch order matters: a save in progress shows the spinner even if an error or a
                // list is present, and an error wins over the list.
                when {
                    loading -> Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        androidx.compose.material3.CircularProgressIndicator()
                    }
                    error != null -> Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        androidx.compose.material3.Text(
                            text = "Nie udalo sie pobrac ekipy",
                            style = AdminLabel,
                            fontWeight = SolrerioFontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        androidx.compose.material3.Text(
                            text = error ?: "",
                            style = AdminMeta,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A null list, meaning the team is not fetched yet, also lands in this branch,
                    // so the empty card shows until the fetch completes.
                    members.isNullOrEmpty() -> MiniEmptyCard("Brak pracownikow w zespole.")
                    else -> Column(
                        modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        members.orEmpty().forEach { member ->
                            val active = selected.contains(member.userId)
                            FormSurface(
                                onClick = {
                                    if (selected.contains(member.userId)) selected.remove(member.userId) else selected.add(member.userId)
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(
                                        imageVector = if (active) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
                                        contentDescription = null,
                                        tint = if (active) SolrerioAccent else SolrerioTextMuted,
                                        modifier = Modifier.size(18.dp)
                                    )
                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        androidx.compose.material3.Text(
                text = member.username ?: "Pracownik ${member.userId}",
                style = AdminLabel,
                fontWeight = SolrerioFontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
                                        androidx.compose.material3.Text(
                            text = member.email ?: "user_id=${member.userId}",
                            style = AdminHint,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    androidx.compose.material3.TextButton(onClick = onDismiss) {
                        androidx.compose.material3.Text("Anuluj")
                    }
                    androidx.compose.material3.TextButton(
                        enabled = !loading && members != null,
                        onClick = {
                            loading = true
                            scope.launch {
                                try {
                                    val response = SupabaseClient.service.updateMarkerTeam(
                                        MarkerUpdateRequest(id = marker.id, ownerUserId = SessionStore.getUserId(context)?.toIntOrNull(), visibleUserIds = selected.takeIf { it.isNotEmpty() })
                                    )
                                    // The flag is cleared before the success check. A non-success
                                    // response therefore re-enables the buttons and leaves the
                                    // dialog open with no message.
                                    loading = false
                                    if (response.success) {
                                        onConfirm()
                                    }
                                } catch (e: Exception) {
                                    // A thrown call re-enables the buttons and shows a toast.
                                    // Nothing is written to error, so the member list stays visible.
                                    loading = false
                                    Toast.makeText(context, e.message ?: "Nie udało się zapisać ekipy", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    ) { androidx.compose.material3.Text("Zapisz") }
                }
            }
        }
    }
}

/**
 * Shows one task. A note field and a done toggle are editable only when the marker is a worker
 * attachment assigned to the current user; otherwise every field is read-only. onSave receives the
 * resulting marker, and saveEnabled gates both the save and delete buttons.
 */
@Composable
fun MarkerDialog(
    m: Marker,
    onDismiss: () -> Unit,
    onSave: (Marker) -> Unit,
    onDelete: () -> Unit,
    saveEnabled: Boolean = true
) {
    val context = LocalContext.current
    // These are remembered without a key, so they take the values of the first m. If a different
    // marker is passed while the same dialog stays composed, the edit fields keep the old values.
    var noteText by remember { mutableStateOf(m.note) }
    var isDone by remember { mutableStateOf(m.done) }
    @Suppress("DEPRECATION")
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = formDialog,
        title = {
            androidx.compose.material3.Text(
                text = "Zadanie" + (m.placeName?.let { " \u00b7 $it" } ?: "")
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Both conditions are required. A worker attachment assigned to someone else falls
                // into the read-only branch, yet it still hides the delete button below.
                if (m.isWorkerAttachment && m.assignedToMe) {
                    FormSurface(modifier = Modifier.fillMaxWidth()) {
                        androidx.compose.material3.Text(
                            text = "Uzupelnij postep przypisanego zadania.",
                            style = AdminMeta,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    FormField(
                        value = noteText,
                        onValueChange = { noteText = it },
                        placeholder = "Notatka",
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false
                    )
                    FormSurface(
                        onClick = { isDone = !isDone },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                imageVector = if (isDone) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                                contentDescription = null,
                                tint = if (isDone) SolrerioAccent else androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(20.dp)
                            )
                            androidx.compose.material3.Text(
                text = "Oznacz jako zakonczone",
                style = AdminLabel,
                fontWeight = SolrerioFontWeight.Bold,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
            )
                        }
                    }
                } else {
                    // Display-only fields: onValueChange is a no-op and enabled is false, so
                    // nothing typed here can reach onSave.
                    FormField(label = "Miasto", value = m.cityName.orEmpty(), onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
                    // Joins only the parts that are present. Street "Polna" with no house number
                    // gives "Polna", and both missing give an empty field.
                    FormField(label = "Adres", value = listOfNotNull(m.street, m.houseNumber).joinToString(" "), onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
                    FormField(label = "Tytul zadania", value = m.title, onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
                    FormField(label = "Pracownik", value = m.assignedToName ?: "Brak przypisania", onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
                    // The assignedPeople list is preferred; when it is empty, the single
                    // assignedToName is used. If both are missing, the joined string is blank, so
                    // "Brak" is shown.
                    FormField(label = "Przypisane osoby", value = m.assignedPeople.ifEmpty { listOfNotNull(m.assignedToName) }.joinToString(", ").ifBlank { "Brak" }, onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
                    FormField(label = "Notatki dla pracownika", value = m.note, onValueChange = {}, modifier = Modifier.fillMaxWidth(), singleLine = false, enabled = false)
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Deleting is offered only for markers that are not worker attachments. Like save,
                // it is disabled when saveEnabled is false, while cancel stays active.
                if (!m.isWorkerAttachment) {
                    @Suppress("DEPRECATION")
                    androidx.compose.material3.Button(
                        onClick = onDelete,
                        enabled = saveEnabled,
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.error
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) { androidx.compose.material3.Text("Usun") }
                }
                @Suppress("DEPRECATION")
                androidx.compose.material3.OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline)
                ) { androidx.compose.material3.Text("Anuluj") }
                @Suppress("DEPRECATION")
                androidx.compose.material3.Button(
                    onClick = {
                        val updated = if (m.isWorkerAttachment) {
                            // Only worker attachments carry edits. For one not assigned to the
                            // current user, noteText and isDone were never editable, so the copy
                            // holds m's own values. Other markers pass through unchanged.
                            m.copy(note = noteText, done = isDone)
                        } else m
                        onSave(updated)
                    },
                    enabled = saveEnabled,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.primary
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) { androidx.compose.material3.Text("Zapisz") }
            }
        }
    )
}

/**
 * Modal sheet for a tapped marker. It shows a header built from the marker, then quick actions,
 * navigation actions and, for regular markers, a team row. Each tap is forwarded to its callback,
 * and the sheet does not dismiss itself.
 */
@Composable
fun MarkerNavigationBottomSheet(
    marker: Marker,
    hasOthers: Boolean,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onTeam: () -> Unit,
    onTrack: () -> Unit,
    onAnother: () -> Unit,
    onWaze: () -> Unit,
    onGoogleMaps: () -> Unit,
    onPin: () -> Unit
) {
    // With skipPartiallyExpanded set, the sheet opens fully expanded and has no half-open state
    // when dragged.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SolrerioSurface,
        tonalElevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            NavigationDrawerSheetHeader(data = marker.toMapSheetBannerData())

            // Worker attachments get no edit or delete actions, so only the control for moving to
            // another marker remains. That control is enabled only when hasOthers is true.
            MapMarkerPinAccent(marker = marker) { c ->
                MapSheetActionRow(
                    primaryActions = if (marker.isWorkerAttachment) emptyList() else listOf(
                        MapQuickAction(Icons.Default.Edit, "Edytuj", c) { onEdit() },
                        MapQuickAction(Icons.Default.Delete, "Usun", SolrerioDanger) { onDelete() }
                    ),
                    onAnother = onAnother,
                    anotherEnabled = hasOthers,
                    anotherLabel = "Do"
                )
            }

            // The target argument is passed as null here. The track, external-app and pin taps go
            // straight to their callbacks.
            MapNavigationActionsSection(
                anyNavigationTarget = null,
                onTrack = onTrack,
                onWaze = onWaze,
                onGoogleMaps = onGoogleMaps,
                onPin = onPin
            )
            // The team row is hidden for worker attachments. Its subtitle counts the visible ids;
            // for example, [3, 7] shows "Zespol: 2".
            if (!marker.isWorkerAttachment) {
                FormSurface(onClick = onTeam, modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Default.Person, contentDescription = null, tint = SolrerioAccent, modifier = Modifier.size(20.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            androidx.compose.material3.Text(text = "Przypisz ekipe", style = AdminLabel, fontWeight = SolrerioFontWeight.Bold, color = SolrerioTextPrimary)
                            androidx.compose.material3.Text(
                                text = if (marker.visibleUserIds.isEmpty()) "Brak ekipy" else "Zespol: ${marker.visibleUserIds.size}",
                                style = AdminHint,
                                color = SolrerioTextMuted
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tappable card with a tinted icon beside a bold title and a muted subtitle. The whole card area
 * triggers onClick.
 */
@Composable
private fun NavigationOptionRow(
    title: String,
    subtitle: String,
    tint: Color,
    icon: ImageVector,
    onClick: () -> Unit
) {
    FormSurface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                androidx.compose.material3.Text(text = title, style = AdminLabel, fontWeight = SolrerioFontWeight.Bold, color = SolrerioTextPrimary)
                androidx.compose.material3.Text(text = subtitle, style = AdminHint, color = SolrerioTextMuted)
            }
        }
    }
}

/**
 * Feeds a single marker to Compose previews, so each preview using it renders once. Constructor
 * parameters not listed keep their defaults.
 */
class NavigationBottomSheetPreviewProvider : PreviewParameterProvider<Marker> {
    override val values = sequenceOf(
        Marker(
            id = 1,
            lat = 52.2297,
            lng = 21.0122,
            title = "Magazyn Polnoc",
            note = "Preview dla szybkich akcji",
            done = false,
            googleMapsUrl = "https://maps.app.goo.gl/preview"
        )
    )
}
