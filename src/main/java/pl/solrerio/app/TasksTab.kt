/*
 * Shows every task as a pull-to-refresh list, filtered by done state and grouped under the user's
 * places, with the nearest places first. Everything hangs on the reload counter: each increment
 * re-reads cached places, and the keyed effect fetches markers on the IO dispatcher and merges
 * them with those in MarkerStore into list. Rendering then filters, groups and sorts that list on
 * every recomposition. Saves, done toggles, deletions, the "Tu" button, pull-to-refresh, lifecycle
 * resumes and MarkerEvents changes all end by bumping reload. openTasksFor builds short titles of
 * open tasks for a place label, and reloadOnResume queues pending sync work before reloading.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Zakładka „Zadania”: wszystkie zadania bazy z filtrem do zrobienia / zrobione / wszystkie,
 *  pogrupowane po obiekcie (najbliższe obiekty najpierw). Offline: zadania zapisane w telefonie.
 *  Przycisk „Tu” dodaje zadanie w bieżącej pozycji. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TasksScreen(modifier: Modifier, onShowPlace: (Double, Double) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null only until the first load finishes, which lets the list show a loading item
    // instead of the empty-state text.
    var list by remember { mutableStateOf<List<Marker>?>(null) }
    var offline by remember { mutableStateOf(false) }
    // Bumped by every action that changes tasks, and each increment restarts the loading effect
    // below.
    var reload by remember { mutableIntStateOf(0) }
    var pullRefreshing by remember { mutableStateOf(false) }
    var showSetting by rememberKept("tasks_show") { "todo" }
    // obiekty użytkownika z cache (do grupowania i uprawnień)
    val places = remember(reload) { (Remote.cachedPlaces(ctx) ?: emptyList()) }
    // When no location is available, every place gets the maximum distance, so groups are ordered
    // by name alone.
    val here = rememberNearbyLocation()
    var editing by remember { mutableStateOf<Marker?>(null) }
    var guiding by remember { mutableStateOf<Marker?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keying the load on this value means each increment cancels any load still running and starts
    // a fresh one.
    val stamp = reload
    val life = LocalLifecycleOwner.current.lifecycle
    // The block runs on every return to RESUMED, including the first, so opening the tab also
    // triggers an early reload.
    LaunchedEffect(life) { life.repeatOnLifecycle(Lifecycle.State.RESUMED) { reloadOnResume(ctx) { reload++ } } }
    // zadania zmienione gdzie indziej w aplikacji: lista zadań ma się odświeżyć
    LaunchedEffect(MarkerEvents.changed) { if (MarkerEvents.changed > 0) reload++ }
    LaunchedEffect(stamp) {
        // The loader yields a Result, and a failure is not thrown: the offline banner is shown and
        // only locally stored markers are merged.
        val r = withContext(Dispatchers.IO) { LoadMarkers(ctx)(this) }
        pullRefreshing = false
        offline = r.isFailure
        // The predicate always returns true, so the merge does not filter anything by location.
        list = MarkerStore.merge(ctx, r.getOrElse { emptyList() }) { true }  // WSZYSTKIE zadania bazy
    }
    // The marker is only written locally here; bumping reload makes the list re-fetch and
    // re-merge, so the change shows up.
    fun save(m: Marker) {
        MarkerStore.save(ctx, m)
        reload++
    }
    // potwierdzenie usunięcia zadania (trafia do Kosza)
    var toDelete by remember { mutableStateOf<Marker?>(null) }
    // The confirmed delete goes through MarkerStore by clientId and then reloads, so the card
    // disappears on the next load.
    toDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Usunąć to zadanie?") },
            text = { Text("${m.note.ifBlank { "(bez notatki)" }}\n\nZadanie trafi do Kosza na 30 dni (Ustawienia → Kosz).") },
            confirmButton = {
                TextButton(onClick = {
                    MarkerStore.delete(ctx, m.clientId); toDelete = null; reload++
                }) { Text("Usuń") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Anuluj") } },
        )
    }
    // edytor zadania; usunąć może autor albo admin zespołu obiektu
    editing?.let { m ->
        val canDel = m.mine || places.firstOrNull { it.id == m.placeId }?.teamAdmin == true
        // Unlike a swipe on the list, deleting from the editor skips the confirmation dialog and
        // deletes at once.
        MarkerDialog(m, { editing = null },
            onSave = { edited -> save(edited); editing = null },
            onDelete = { MarkerStore.delete(ctx, m.clientId); editing = null; reload++ },
            canDelete = canDel)
    }
    guiding?.let { m -> GuideDialog(m) { guiding = null } }

    Column(modifier.fillMaxWidth()) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically) {
            // The chip keys must match the strings tested in the filter below.
            for ((key, label) in listOf("todo" to "Do zrobienia", "done" to "Zrobione", "all" to "Wszystkie")) {
                FilterChip(showSetting == key, { showSetting = key }, { Text(label, maxLines = 1) })
            }
            // busy is set before the coroutine starts and the button stays disabled while it is
            // true, which blocks double taps; createHereTask gets callbacks to reset busy, open
            // the new task in the editor and trigger a reload.
            FilledTonalButton(
                onClick = {
                    busy = true
                    scope.launch { createHereTask(ctx, { busy = it }, { editing = it }, { reload++ }) }
                },
                enabled = !busy,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                if (busy) Text("…") else {
                    Ic(R.drawable.ic_add_location, 18.dp)
                    Spacer(Modifier.size(4.dp)); Text("Tu", maxLines = 1)
                }
            }
        }
        // Filled from the result of the last load, so the banner clears on the next successful
        // reload.
        if (offline) Text("Bez połączenia – widać zadania zapisane w telefonie.",
            Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall)

        val all = list
        val filtered = (all ?: emptyList()).filter { m ->
            when (showSetting) { "todo" -> !m.done; "done" -> m.done; else -> true }
        }
        // grupuj po obiekcie (placeId albo pierwszy obiekt zawierający współrzędne;
        // zadania bez obiektu trafiają do grupy „Poza Lokalizacjami”)
        val groups = filtered.groupBy { mk ->
            mk.placeId ?: places.firstOrNull { p -> p.contains(mk.lat, mk.lon) }?.id
        }
        // Groups whose key is null, or whose placeId is not among the cached places, resolve to no
        // place.
        fun placeOf(key: Int?) = places.firstOrNull { it.id == key }
        // Needs both a known place and a current location; otherwise the distance is
        // Double.MAX_VALUE, which puts that group after every located one.
        fun keyDistance(key: Int?): Double =
            placeOf(key)?.let { p -> here?.let { h -> distanceTo(h, p.lat, p.lon) } }?.toDouble() ?: Double.MAX_VALUE
        // Tasks with no place always come last, because false sorts before true; the rest go
        // nearest first, and ties, such as MAX_VALUE groups, are broken by name with the Polish
        // collator.
        val sortedKeys = groups.keys.sortedWith(
            compareBy<Int?> { it == null }.thenBy { keyDistance(it) }.thenComparator { a, b ->
                PL_COLLATOR.compare(placeOf(a)?.name.orEmpty(), placeOf(b)?.name.orEmpty())
            }
        )

        // ciągnij w dół = pobierz zadania od nowa
        PullToRefreshBox(isRefreshing = pullRefreshing,
            onRefresh = { pullRefreshing = true; reload++ },
            modifier = Modifier.fillMaxWidth().weight(1f)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Returning here stops the LazyColumn from adding the empty-state text or any groups
            // while the first load is still running.
            if (all == null) { item(content = ComposableSingletonsTasks.loadingItem); return@LazyColumn }
            if (filtered.isEmpty()) item {
                Text(if (showSetting == "todo") "Nie ma nic do zrobienia. Zadanie dodasz „Tu” (bieżąca pozycja) albo w Lokalizacji („＋ Całość” – dla całego obiektu)."
                    else "Brak.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            // The name fallback in each header applies when a marker's placeId is missing from the
            // cached places.
            for (key in sortedKeys) {
                // Open tasks come first, then whole-place tasks, then the newest; for example,
                // createdAt 200 sorts before 100 because -200 < -100.
                val place = placeOf(key)
                // wewnątrz obiektu: nierobione najpierw, „całość” najpierw, potem od najnowszych
                val inPlace = (groups[key] ?: emptyList()).sortedWith(
                    compareBy<Marker>({ it.done }, { !it.whole }, { -it.createdAt }))
                // przyklejony nagłówek obiektu: nazwa, liczba niezrobionych, skrót do mapy
                stickyHeader(key = "h$key") {
                    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                        .padding(top = 6.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Uses the cached place name first, then the placeName stored on the
                        // group's first marker, and only then the label for tasks with no place.
                        Text(place?.name ?: inPlace.firstOrNull()?.placeName ?: "Poza Lokalizacjami",
                            Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // The count is taken from the filtered group, so under the "done" filter
                        // it always shows 0.
                        Text("${inPlace.count { !it.done }}", color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.titleMedium)
                        if (place != null) TextButton(onClick = { onShowPlace(place.lat, place.lon) }) {
                            Ic(R.drawable.ic_map, 16.dp)
                            Spacer(Modifier.size(4.dp)); Text("Pokaż")
                        }
                    }
                }
                // LazyColumn keys must be unique across the whole list, so clientId has to be
                // unique among all tasks; headers use an "h" prefix so their keys stay apart from
                // task keys.
                items(inPlace, key = { it.clientId }) { m ->
                    // kliknięcie karty otwiera edytor zadania
                    TaskItemCard(
                        m = m,
                        places = places,
                        showTiles = true,
                        onTapOverride = { editing = m },
                        onMenuEdit = { editing = m },
                        onMenuDelete = { toDelete = m },
                        onGuide = { guiding = m },
                        onChange = { save(it) },
                    )
                }
            }
        }
        }
    }
}

// Tytuły bieżących (niezrobionych) zadań obiektu o podanej etykiecie: pobrane z serwera i scalone
// z zapisanymi offline; pierwsza linia notatki (do 120 znaków), bez powtórzeń, najwyżej 6.
// Pusta lista = brak obiektu, brak zadań ALBO wszystkie zrobione.
suspend fun openTasksFor(ctx: Context, label: String): List<String> = withContext(Dispatchers.IO) {
    // A label matches a place by exact name or by ending in the name in parentheses, so "Hall B
    // (North site)" matches a place called "North site".
    val place = DocPlaces.all(ctx).firstOrNull { label == it.name || label.endsWith("(${it.name})") }
        ?: return@withContext emptyList()
    // A network failure becomes an empty remote list, so markers saved offline are still returned.
    val remote = runCatching { Remote.markers(ctx, place.id) }.getOrElse { emptyList() }
    // Markers are kept by the place's bounds, not by placeId; distinct runs after trimming to 120
    // characters, so notes with the same first line collapse into one title before the cap of 6.
    MarkerStore.merge(ctx, remote) { place.contains(it.lat, it.lon) }
        .filter { !it.done && it.note.isNotBlank() }
        .map { it.note.trim().lineSequence().first().take(120) }
        .distinct().take(6)
}

/** Karta zadania na liście: przesunięcie (edycja/usunięcie) dla autora albo admina zespołu obiektu. */
@Composable
fun TaskItemCard(
    m: Marker,
    places: List<UserPlace>,
    showTiles: Boolean,
    onTapOverride: () -> Unit,
    onMenuEdit: () -> Unit,
    onMenuDelete: () -> Unit,
    onGuide: () -> Unit,
    onChange: (Marker) -> Unit,
) {
    // The same rule decides deletion in the editor; when placeId matches no cached place, the null
    // comparison gives false and only the author may manage the task.
    val canManage = m.mine || places.firstOrNull { it.id == m.placeId }?.teamAdmin == true
    SwipePlace(onEdit = onMenuEdit, onDelete = onMenuDelete, canEdit = canManage) {
        // Toggling passes the changed copy to onChange; in TasksScreen that saves it and triggers
        // a reload.
        MarkerRow(m, { onChange(toggledDone(m)) }, onTapOverride, onGuide)
    }
}

/** Po powrocie na ekran: zaległe zmiany idą do wysłania, lista ładuje się od nowa. */
fun reloadOnResume(ctx: Context, reload: () -> Unit) {
    // Sync is queued only when there are unsent edits or deletions, but the reload runs either
    // way.
    if (MarkerStore.pending(ctx).isNotEmpty() || MarkerStore.deleted(ctx).isNotEmpty()) MarkerSyncWorker.schedule(ctx)
    reload()
}
