/*
 * Shows the markers (tasks) for one user place, or for every marker lying outside all places when
 * place is null, and lets the user add, edit, view and delete them. A keyed LaunchedEffect loads
 * markers on the IO dispatcher, passes them through MarkerStore.merge with a radius-based filter,
 * and stores the result in items. Dialog visibility is held in nullable or boolean state: a
 * non-null marker opens its dialog, and clearing the value closes it. Each action helper receives
 * a refresh lambda that bumps reloadTick, which restarts the load so the list reflects the change.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.location.Location
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Czy pozycja [lat],[lon] mieści się w promieniu tej lokalizacji (≤ radius). */
fun UserPlace.contains(lat: Double, lon: Double): Boolean {
    // Only the first slot of the results array is needed, because it receives the distance in
    // metres; the comparison is inclusive, so a point exactly radiusM away counts as inside.
    val r = FloatArray(1)
    Location.distanceBetween(this.lat, this.lon, lat, lon, r)
    return r[0] <= radiusM
}

/**
 * A null place switches the section to the outside mode, where places is used only to drop markers
 * lying inside any of them.
 */
@Composable
fun MarkerSection(place: UserPlace?, places: List<UserPlace>, onDone: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reloads never put this back to null, so the spinner appears only on the first load; later
    // reloads keep the old list on screen until the new result arrives.
    var items by remember { mutableStateOf<List<Marker>?>(null) }   // null = ładowanie
    var offline by remember { mutableStateOf(false) }
    // Incrementing this is the only way the load below reruns; every helper gets it as refresh = {
    // reloadTick++ }.
    var reloadTick by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<Marker?>(null) }
    var viewing by remember { mutableStateOf<Marker?>(null) }   // podgląd (GuideDialog)
    var locating by remember { mutableStateOf(false) }      // trwa ustalanie pozycji dla „Tu”
    var toDelete by remember { mutableStateOf<Marker?>(null) }   // zadanie czekające na potwierdzenie usunięcia
    var confirmBulk by remember { mutableStateOf(false) }    // potwierdzenie masowego usunięcia pustych
    val placeId = place?.id
    val outside = place == null

    // The effect is keyed only on reloadTick, so a new place or places value does not by itself
    // trigger a reload.
    LaunchedEffect(reloadTick) {
        val r = withContext(Dispatchers.IO) { loadMarkers(ctx, placeId, outside) }
        // A failed load still reaches merge with an empty list, so whatever merge returns is shown
        // next to the offline notice.
        offline = r.isFailure
        // The filter keeps markers inside this place's radius, or in outside mode those inside
        // none of the places; with an empty places list, none() is true, so every marker passes.
        items = MarkerStore.merge(ctx, r.getOrDefault(emptyList())) { m ->
            if (place != null) place.contains(m.lat, m.lon)
            else places.none { it.contains(m.lat, m.lon) }   // poza Lokalizacjami
        }
    }

    // The dialog stays up while toDelete is non-null; confirmDelete gets the setter so it can
    // clear it and close the dialog.
    toDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Usunąć to zadanie?") },
            text = {
                Text(
                    (m.note.ifBlank { "(bez notatki)" }) +
                        "\n\nZadanie trafi do Kosza na 30 dni (Ustawienia → Kosz).",
                )
            },
            confirmButton = { TextButton(onClick = { confirmDelete(ctx, m, onDone = onDone, deleting = { toDelete = it }, refresh = { reloadTick++ }) }) { Text("Usuń") } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Anuluj") } },
        )
    }

    // Saving closes the dialog right after handing the marker to saveMarker, so reopening depends
    // on the editing setter passed elsewhere.
    editing?.let { m ->
        val commit: (Marker) -> Unit = { saved ->
            saveMarker(ctx, onDone = onDone, refresh = { reloadTick++ }, marker = saved)
            editing = null
        }
        MarkerDialog(
            marker = m,
            onDismiss = { editing = null },
            onSave = commit,
            onDelete = { removeMarker(ctx, m, editing = { editing = it }, onDone = onDone, refresh = { reloadTick++ }) },
            canDelete = m.mine || (place?.teamAdmin == true),
        )
    }

    // Closing the guide simply clears viewing.
    viewing?.let { m -> GuideDialog(m) { viewing = null } }

    // Masowe usunięcie Twoich niezrobionych zadań bez notatki.
    // Zrobionych oraz cudzych zadań bez notatki nie ruszamy.
    val emptyRemovable = (items ?: emptyList()).filter { it.mine && it.note.isBlank() && !it.done }
    if (confirmBulk) {
        AlertDialog(
            onDismissRequest = { confirmBulk = false },
            title = { Text("Usunąć ${emptyRemovable.size} ${plZnacznik(emptyRemovable.size)} bez notatki?") },
            text = {
                Text(
                    "Usuwa Twoje niezrobione zadania bez notatki" + (if (outside) " spoza Lokalizacji" else " z tego miejsca") +
                        ". Zdjęcia dodane do nich też zostaną usunięte. Zadania z notatką i zrobione zostają.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteEmptyMarkers(emptyRemovable, ctx, onDone, refresh = { reloadTick++ }) { confirmBulk = false }
                }) { Text("Usuń") }
            },
            dismissButton = { TextButton(onClick = { confirmBulk = false }) { Text("Anuluj") } },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Zero while loading, which hides the to-do suffix.
            val openCount = items?.count { !it.done } ?: 0
            Text(
                "Zadania" + if (openCount > 0) " · $openCount do zrobienia" else "",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // „Tu" tylko dla konkretnej lokalizacji (nie „poza Lokalizacjami").
            if (!outside) {
                // Disabled while locating so a second position request cannot start before the
                // first ends.
                FilledTonalButton(
                    onClick = { locateHere(scope, ctx, onDone, locating = { locating = it }, editing = { editing = it }, refresh = { reloadTick++ }) },
                    enabled = !locating,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    // While locating, the label is replaced by progress text instead of the icon
                    // and "Tu".
                    if (locating) Text("Ustalam pozycję…") else { Ic(R.drawable.ic_add_location, 18.dp); Spacer(Modifier.width(4.dp)); Text("Tu") }
                }
            }
            if (place != null) {
                // Shown only for a concrete place, since assignPlace needs the place itself.
                OutlinedButton(
                    onClick = { assignPlace(ctx, place, onDone, editing = { editing = it }, refresh = { reloadTick++ }) },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    modifier = Modifier.padding(start = 6.dp),
                ) { Text("Z mapy") }
            }
        }
        // Masowe usunięcie pustych zadań — tylko gdy jest ich ≥ 2 (pojedyncze usunisz z listy niżej przesunięciem).
        if (emptyRemovable.size >= 2) {
            // The same emptyRemovable list drives both this count and the dialog title.
            TextButton(onClick = { confirmBulk = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                IcText(
                    Icons.Filled.Delete,
                    "Usuń puste zadania (${emptyRemovable.size})",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // Set from the last load result, so it clears again after the next successful reload.
        if (offline) {
            Text(
                "Bez połączenia – widać zadania zapisane w telefonie.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        when {
            items == null ->
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            // Reached only when items is non-null, because the first branch already handled null.
            items!!.isEmpty() ->
                Text(
                    if (outside) "Brak."
                    else "Brak zadań. „Tu” zapisze bieżącą pozycję – w trakcie jazdy także z powiadomienia nagrywania.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            else -> {
                // niezrobione najpierw (ukończone na sam dół), a w obu grupach całe przed pozostałymi —
                // sortowanie stabilne.
                val sorted = items!!.sortedWith(compareBy({ it.done }, { !it.whole }))
                // Keys sort false before true; for A (done, whole), B (open, not whole) and C
                // (open, whole), the order is C, B, A.
                sorted.forEach { m ->
                    val canDelete = m.mine || (place?.teamAdmin == true)
                    // The same own-or-team-admin rule used in the edit dialog is passed as
                    // canEdit, while the delete swipe only sets toDelete and still needs
                    // confirmation.
                    SwipePlace(onEdit = { editing = m }, onDelete = { toDelete = m }, canEdit = canDelete) {
                        MarkerRow(m, ctx, onDone, refresh = { reloadTick++ }, editing = { editing = it }, guide = { viewing = it })
                    }
                }
            }
        }
    }
}

/**
 * Formats day, two-digit month and 24-hour time using the PL locale.
 */
private val markerTime = DateTimeFormatter.ofPattern("d.MM HH:mm", PL)
/**
 * As a top-level val this is read once at initialization, so a later change of the device time
 * zone is not picked up.
 */
private val markerZone = ZoneId.systemDefault()
