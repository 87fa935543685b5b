/*
 * Builds the trash screen: it turns API kind strings and day counts into Polish labels and shows
 * the deleted items in a pull-to-refresh list. Loading runs in a LaunchedEffect keyed on a
 * counter, and that effect fills in the days, items and error state. Each pull-to-refresh bumps
 * the counter to load again. Purging one item or emptying the whole bin first goes through a
 * confirmation dialog, then sets busy and launches a helper with the live state holders.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Polska nazwa rodzaju elementu [kind] z API; nieznane rodzaje zostają bez zmian. */
internal fun trashKindLabel(kind: String): String =
    when (kind) {
        "marker" -> "Zadanie"
        "note" -> "Notatka"
        "duty" -> "Dyżur"
        "place" -> "Lokalizacja"
        "photo" -> "Zdjęcie"
        "session" -> "Przejazd"
        else -> kind
    }

/** Etykieta liczby dni pozostałych do trwałego usunięcia. */
internal fun daysLeftLabel(days: Int): String =
    when {
        // Zero gets its own wording; any other value, negative ones included, falls to the generic
        // branch, so 5 gives "zostało 5 dni".
        days == 0 -> "wygasa dziś"
        days == 1 -> "został 1 dzień"
        else -> "zostało $days dni"
    }

/**
 * Ekran kosza: lista usuniętych elementów. Trwałe usunięcie pojedynczego elementu lub
 * opróżnienie całego kosza wymaga potwierdzenia w dialogu.
 */
@Composable
fun TrashScreen(modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The intro text shows this 30 until a load succeeds and replaces it with the server's value.
    var days by remember { mutableIntStateOf(30) }
    // Null means no load has finished yet, which is not the same as an empty bin; the holder
    // itself is kept so helpers can write to it.
    val itemsState = remember { mutableStateOf<List<TrashItem>?>(null) }
    var items by itemsState
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val itemToDeleteState = remember { mutableStateOf<TrashItem?>(null) }
    var itemToDelete by itemToDeleteState
    var showEmptyDialog by remember { mutableStateOf(false) }
    // Licznik zwiększany przy odświeżeniu, żeby LaunchedEffect ponownie wczytał kosz.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Runs on first composition with key 0 and again on each increment; a key change cancels a
    // load that is still running.
    LaunchedEffect(reloadKey) {
        // The load runs off the main thread, and loadTrash turns any exception into an error
        // message instead of crashing. The result pair is (days kept in the bin, items).
        val r = withContext(Dispatchers.IO) { loadTrash(context) }
        // A success clears any earlier error, so the error row goes away after a good refresh.
        r.onSuccess {
            days = it.first
            items = it.second
            error = null
        }
        // A failed refresh keeps the items already shown. Only a failed first load turns null into
        // an empty list, which takes the header out of its loading state.
        r.onFailure {
            error = it.message ?: it.javaClass.simpleName
            if (items == null) items = emptyList()
        }
        // Cleared on both paths so the refresh indicator always stops.
        refreshing = false
    }
    // Blokuje przyciski na czas trwałego usuwania, żeby nie wysłać go drugi raz.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // confirmation dialog for single-item purge + the "purge all" flow
    val deleteConfirmTarget = itemToDelete
    if (deleteConfirmTarget != null) {
        AlertDialog(
            onDismissRequest = { itemToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    val tgt = deleteConfirmTarget
                    itemToDelete = null
                    busy = true
                    scope.launch {
                        // The helper gets the state holders rather than their values, so it reads
                        // and writes the current list and busy flag even after this dialog has
                        // left the composition.
                        purgeTrashItem(context, tgt, busyState, itemsState)
                    }
                }, enabled = !busy, content = ComposableSingletonsTrash.purgeConfirmButtonText)
            },
            dismissButton = { TextButton(onClick = { itemToDelete = null }, content = ComposableSingletonsTrash.purgeCancelButtonText) },
            title = ComposableSingletonsTrash.purgeDialogTitle,
            text = { Text("${trashKindLabel(deleteConfirmTarget.kind)}: ${deleteConfirmTarget.title}\n\nTego nie będzie można cofnąć.") },
        )
    }
    // The confirm button is disabled while busy, so a second empty-bin request cannot start while
    // a purge is running.
    if (showEmptyDialog) {
        AlertDialog(
            onDismissRequest = { showEmptyDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showEmptyDialog = false
                    busy = true
                    scope.launch {
                        emptyTrash(context, busyState, itemsState)
                    }
                }, enabled = !busy, content = ComposableSingletonsTrash.emptyTrashConfirmButtonText)
            },
            dismissButton = { TextButton(onClick = { showEmptyDialog = false }, content = ComposableSingletonsTrash.emptyTrashCancelButtonText) },
            title = ComposableSingletonsTrash.emptyTrashDialogTitle,
            text = { Text("Wszystkie elementy w koszu (${(items ?: emptyList()).size}) zostaną trwale usunięte. Tego nie da się cofnąć.") },
        )
    }
    // A stable snapshot of items for this composition, so the header and rows below can smart-cast
    // it.
    val current = items
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            reloadKey++
        },
        modifier = modifier.fillMaxSize(),
    ) {
    // The list sits inside PullToRefreshBox so scrolling past its top starts the refresh gesture.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "intro") {
            Text(
                "Usunięte elementy znikają od razu z list, mapy, statystyk i kilometrówki, ale czekają w Koszu przez $days dni przed trwałym usunięciem.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Copied to a val so the item lambda captures a non-null String.
        val currentError = error
        if (currentError != null) {
            item(key = "err") { Text("Nie udało się pobrać kosza: $currentError", color = MaterialTheme.colorScheme.error) }
        }

        // A sticky header keeps the count and the empty-bin button visible while the rows scroll.
        stickyHeader(key = "h-trash") {
            Row(
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, null gives "Wczytuję…", an empty list gives "Kosz jest pusty", and
                // three items give "W koszu: 3".
                val headerText = when {
                    current == null -> "Wczytuję…"
                    current.isEmpty() -> "Kosz jest pusty"
                    else -> "W koszu: ${current.size}"
                }
                Text(headerText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The button is hidden both while loading and when there is nothing to empty.
                if (!current.isNullOrEmpty()) {
                    TextButton(onClick = { showEmptyDialog = true }, enabled = !busy, content = ComposableSingletonsTrash.emptyTrashButtonText)
                }
            }
        }

        // The loading row appears only before the first result, because both paths of the effect
        // leave items non-null.
        if (current == null) {
            item(key = "load", content = ComposableSingletonsTrash.loadingItem)
        }
        val rows = current ?: emptyList()
        // The key joins kind and id, so a note and a photo that share id 5 get the distinct keys
        // "note:5" and "photo:5".
        items(count = rows.size, key = { rows[it].kind + ":" + rows[it].id },
            itemContent = TrashItemContent(rows, scope, context, busyState, itemsState, itemToDeleteState).content)
    }
    } // /PullToRefreshBox
}
