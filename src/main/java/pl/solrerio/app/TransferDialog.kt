/*
 * Shows a modal that loads the source account's places on a background thread and lets the user
 * pick a target account. The user then chooses either the whole account or a searchable subset of
 * places, and a second prompt appears before onConfirm is called. Loading writes into placesState
 * or placesError, and the body's when block shows the error, a spinner, a summary or the picker,
 * in that order. The selection is a snapshot list of ids that survives search changes. The raw
 * state holders go to TransferDialogButton, and the confirmation prompt shows only while
 * confirmState is true.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Dialog that moves an account's places (with their tasks and photos) to another active account;
// asks for confirmation before transferring.
@Composable
fun TransferDialog(
    user: AdminUser,
    users: List<AdminUser>,
    onDismiss: () -> Unit,
    onConfirm: (targetId: Int, placeIds: List<Int>?, targetName: String) -> Unit,
) {
    // Captured here because it is handed to the place loader inside the effect.
    val context = LocalContext.current
    var searchText by remember { mutableStateOf("") }
    // Ids are stored as nullable Ints and are stripped of nulls only when handed to onConfirm;
    // entries keep the order in which they were picked.
    val selectedIds = remember { mutableStateListOf<Int?>() }
    // Defaults to the first admin in users, else the first entry, else null when users is empty;
    // e.g. users [Ola, Jan★] preselects Jan. The State object itself is kept because it is passed
    // to TransferDialogButton, while the delegate below is used in this body.
    val selectedUserIdState = remember {
        mutableStateOf(users.firstOrNull { it.isAdmin }?.id ?: users.firstOrNull()?.id)
    }
    var selectedUserId by selectedUserIdState
    // true: everything is transferred; false: only the places picked from the list.
    val transferAllState = remember { mutableStateOf(false) }
    // Starts false, so the subset picker is the initial mode; like the other raw State objects, it
    // is shared with TransferDialogButton.
    var transferAll by transferAllState
    // null means not loaded yet, or that loading failed, in which case placesError is set; the
    // loader only ever replaces it with a list.
    val placesState = remember { mutableStateOf<List<TransferPlace>?>(null) }
    var placesError by remember { mutableStateOf<String?>(null) }
    // Read once per composition; the summary branch relies on it being non-null after the null
    // check on placesState.value below.
    val places = placesState.value
    val confirmState = remember { mutableStateOf(false) }
    // Keyed on user.id, so loading restarts for a different account and is cancelled when the
    // dialog leaves composition. The load runs on Dispatchers.IO, and the Result is unpacked back
    // on the effect's own context, so the state writes happen there.
    LaunchedEffect(user.id) {
        withContext(Dispatchers.IO) { transferPlacesOrFailure(context, user) }
            .onSuccess { placesState.value = it }.onFailure { placesError = it.message }
    }
    // Search matches the trimmed text case-insensitively anywhere in the name. Blank text shows
    // every place, and before loading finishes the list is empty. E.g. ' ogród ' matches 'Stary
    // Ogród'.
    val filtered = placesState.value
        ?.let { list ->
            if (searchText.isBlank()) list
            else list.filter { it.name.contains(searchText.trim(), ignoreCase = true) }
        }
        ?: emptyList()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Przenieś dane konta") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Konto zostaje. Lokalizacje przechodzą z zadaniami i zdjęciami na nich, " +
                        "przy obiektach zespołu – autorstwo. Przejazdy i kilometrówka są osobiste i nie przechodzą.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // With no candidate accounts, only this notice is shown and none of the choice
                // controls appear.
                if (users.isEmpty()) {
                    Text("Nie ma innego aktywnego konta.")
                } else {
                    Text("Na konto:", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Single choice: tapping a chip replaces selectedUserId, the star marks
                        // admins and '(Ty)' marks the current user.
                        users.forEach { u ->
                            FilterChip(
                                selected = selectedUserId == u.id,
                                onClick = {
                                    selectedUserId = u.id
                                },
                                label = {
                                    Text(
                                        u.name +
                                            (if (u.isAdmin) " ★" else "") +
                                            (if (u.me) " (Ty)" else ""),
                                    )
                                },
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(
                            selected = transferAll,
                            onClick = {
                                transferAll = true
                            },
                            label = { Text("Wszystko") },
                        )
                        // Disabled while places are loading, failed or empty, so a subset cannot
                        // be picked from nothing; the current mode is not reset by this.
                        FilterChip(
                            selected = !transferAll,
                            onClick = {
                                transferAll = false
                            },
                            label = { Text("Wybrane") },
                            enabled = !places.isNullOrEmpty(),
                        )
                    }
                    when {
                        // Order matters: an error wins over the spinner, and the places!! below is
                        // reached only once the null case has been handled.
                        placesError != null ->
                            Text(
                                text = "Nie udało się pobrać listy: $placesError",
                                color = MaterialTheme.colorScheme.error,
                            )
                        placesState.value == null ->
                            CircularProgressIndicator()
                        transferAll -> {
                            // Counts are split by the team flag; e.g. 5 places, 2 of them team
                            // ones, shows 3 and 2.
                            val operational = places!!.count { !it.team }
                            val team = places.count { it.team }
                            Text(
                                text = "Lokalizacje: $operational, obiekty zespołu (autorstwo): $team, " +
                                    "wszystkie zadania, zdjęcia, kategorie i udostępnienia farm.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        else -> {
                            OutlinedTextField(
                                value = searchText,
                                onValueChange = { searchText = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Szukaj lokalizacji") },
                                singleLine = true,
                            )
                            // The count covers every selected id, including ones hidden by the
                            // current search.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "wybrano: ${selectedIds.size}",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Adds only the currently filtered places and skips ids already
                                // present, so repeated taps never duplicate entries and earlier
                                // picks hidden by the search stay selected.
                                TextButton(
                                    onClick = {
                                        filtered.forEach { place ->
                                            if (place.id !in selectedIds) {
                                                selectedIds.add(place.id)
                                            }
                                        }
                                    },
                                    content = { Text("Zaznacz widoczne") },
                                )
                                // Clears the whole selection, not just the visible part.
                                TextButton(
                                    onClick = {
                                        selectedIds.clear()
                                    },
                                    content = { Text("Wyzeruj") },
                                )
                            }
                            LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                                // place.id is the item key, so ids must be unique within the list;
                                // the key also keeps each row tied to its place when the filter
                                // changes.
                                items(filtered, key = { place -> place.id }) { place ->
                                    Row(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .clickable {
                                                    // Tapping anywhere in the row toggles membership;
                                                    // the checkbox below does the same through its own
                                                    // callback.
                                                    if (place.id in selectedIds) {
                                                        selectedIds.remove(place.id)
                                                    } else {
                                                        selectedIds.add(place.id)
                                                    }
                                                }.heightIn(min = 48.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Checkbox(
                                            checked = place.id in selectedIds,
                                            onCheckedChange = { checked ->
                                                if (checked) selectedIds.add(place.id) else selectedIds.remove(place.id)
                                            },
                                        )
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(place.name, style = MaterialTheme.typography.bodyMedium)
                                            val kind =
                                                when {
                                                    // The team flag takes precedence over kind, and a
                                                    // missing teamName leaves just the surrounding
                                                    // label.
                                                    place.team -> "obiekt zespołu ${(place.teamName ?: "")} – autorstwo"
                                                    place.kind == "farm" -> "obiekt"
                                                    else -> "lokalizacja"
                                                }
                                            // The task count is appended only when it is positive.
                                            Text(
                                                text = "$kind" + (if (place.tasks > 0) " · zadania: ${place.tasks}" else ""),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TransferDialogButton(confirmState, selectedIds, selectedUserIdState, placesState, transferAllState)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Anuluj") })
        },
    )

    // Dismissing this prompt closes only it and keeps the choice, so the dialog stays open.
    if (confirmState.value) {
        // Resolved by id each time the prompt shows; an id not found in users gives an empty name.
        val targetName = users.firstOrNull { it.id == selectedUserId }?.name.orEmpty()
        // Confirming closes this prompt first, then calls onConfirm only when a target id exists,
        // passing a filterNotNull copy of the selection in subset mode.
        AlertDialog(
            onDismissRequest = { confirmState.value = false },
            text = {
                Text(
                    if (transferAll) "Przekazać WSZYSTKIE lokalizacje, obiekty i zadania konta ${user.name} na $targetName?"
                    else "Przekazać wybrane lokalizacje (${selectedIds.size}) konta ${user.name} na $targetName?"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmState.value = false
                    // A null list stands for the whole account.
                    selectedUserId?.let { onConfirm(it, if (transferAll) null else selectedIds.filterNotNull(), targetName) }
                }) { Text("Przekaż") }
            },
        )
    }
}
