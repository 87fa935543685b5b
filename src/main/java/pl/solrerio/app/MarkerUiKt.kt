/*
 * Backs the marker list UI: small readers and writers over Compose state holders, plus actions
 * that save or delete markers through MarkerStore and then signal a refresh. Private handlers take
 * MutableState and MutableIntState directly and signal by adding one to a counter. Internal
 * handlers get state through lambdas and signal through a refresh callback. Each handler writes
 * the store first, then clears or sets the related state, then signals, and calls the completion
 * callback last. Creating a marker at the current position runs in a coroutine, with a busy flag
 * raised before launch.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readMarkers(state: MutableState<List<Marker>>): List<Marker> {
    return state.value
}

private fun readAddingFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeAddingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The private handlers below only ever add one to this counter after a store write, so its value
 * is a change signal, not a count of markers.
 */
internal fun readCounter(state: MutableIntState): Int {
    return state.intValue
}

internal fun writeCounter(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readSelectedMarker(state: MutableState<Marker?>): Marker? {
    return state.value
}

private fun writeSelectedMarker(
    state: MutableState<Marker?>,
    value: Marker?,
) {
    state.value = value
}

private fun writeEditedMarker(
    state: MutableState<Marker?>,
    value: Marker?,
) {
    state.value = value
}

private fun readEditedMarker(state: MutableState<Marker?>): Marker? {
    return state.value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBusyFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun saveMarker(
    context: Context,
    onSaved: () -> Unit,
    state: MutableIntState,
    updated: Marker,
) {
    // The store write comes before the counter bump, so anything reacting to the new counter value
    // reads the saved marker.
    MarkerStore.save(context, updated)
    writeCounter(state, readCounter(state) + 1)
    onSaved()
}

private fun readDetailMarker(state: MutableState<Marker?>): Marker? {
    return state.value
}

private fun writeDetailMarker(
    state: MutableState<Marker?>,
    value: Marker?,
) {
    state.value = value
}

private fun deleteDetail(
    context: Context,
    marker: Marker,
    onSaved: () -> Unit,
    state: MutableState<Marker?>,
    state2: MutableIntState,
) {
    // The detail state is cleared after the delete, so it no longer points at a marker the store
    // has dropped.
    MarkerStore.delete(context, marker.clientId)
    writeDetailMarker(state, null)
    writeCounter(state2, readCounter(state2) + 1)
    onSaved()
}

private fun deleteSelected(
    context: Context,
    marker: Marker,
    onSaved: () -> Unit,
    state: MutableState<Marker?>,
    state2: MutableIntState,
) {
    MarkerStore.delete(context, marker.clientId)
    writeSelectedMarker(state, null)
    writeCounter(state2, readCounter(state2) + 1)
    onSaved()
}

private fun readDeletingFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDeletingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The deleting flag is cleared before any store call. An empty list deletes nothing but still
 * shows a toast with the count 0, worded with plZnacznik(0) as "zadań".
 */
private fun deleteMarkers(
    targets: List<Marker>,
    context: Context,
    onSaved: () -> Unit,
    state: MutableState<Boolean>,
    state2: MutableIntState,
) {
    writeDeletingFlag(state, false)
    targets.forEach { MarkerStore.delete(context, it.clientId) }
    Toast.makeText(
        context,
        "Usunięto ${targets.size} ${plZnacznik(targets.size)}",
        Toast.LENGTH_SHORT,
    ).show()
    writeCounter(state2, readCounter(state2) + 1)
    onSaved()
}

private fun startLaunch(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
    onSaved: () -> Unit,
    state2: MutableState<Marker?>,
    state3: MutableIntState,
) {
    // The busy flag is raised synchronously, before the coroutine is scheduled, so it is already
    // set by the time launch returns.
    writeBusyFlag(state, true)
    scope.launch {
        addMarkerFromSection(context, state, onSaved, state2, state3)
    }
}

private fun addPlaceAndNotify(
    context: Context,
    place: UserPlace,
    onSaved: () -> Unit,
    state: MutableState<Marker?>,
    state2: MutableIntState,
) {
    // The marker returned by addPlaceTask becomes the selection before the counter signals the
    // change.
    writeSelectedMarker(state, addPlaceTask(context, place, ""))
    writeCounter(state2, readCounter(state2) + 1)
    onSaved()
}

private fun selectMarker(
    marker: Marker,
    state: MutableState<Marker?>,
) {
    writeSelectedMarker(state, marker)
}

private fun showDetail(
    marker: Marker,
    state: MutableState<Marker?>,
) {
    writeDetailMarker(state, marker)
}

@Composable
private fun markerRowContent(
    marker: Marker,
    context: Context,
    onSaved: () -> Unit,
    state: MutableIntState,
    state2: MutableState<Marker?>,
    state3: MutableState<Marker?>,
) {
    MarkerRow(
        marker,
        {
            // Flips the status and stamps the completion time only when marking as done
            val updated = marker.copy(
                status = if (marker.done) "todo" else "done",
                doneAt = if (marker.done) null else System.currentTimeMillis(),
            )
            // Goes through the private saveMarker, so the toggle is persisted and the counter
            // bumped before onSaved runs.
            saveMarker(context, onSaved, state, updated)
        },
        {
            selectRowMarker(marker, state2)
        },
        {
            editRowMarker(marker, state3)
        },
    )
}

private fun selectRowMarker(
    marker: Marker,
    state: MutableState<Marker?>,
) {
    writeSelectedMarker(state, marker)
}

private fun editRowMarker(
    marker: Marker,
    state: MutableState<Marker?>,
) {
    writeEditedMarker(state, marker)
}

// Handlery sekcji zadań (MarkerSection) w postaci, w jakiej je woła: stan przez lambdy.

internal fun saveMarker(context: Context, onDone: () -> Unit, refresh: () -> Unit, marker: Marker) {
    // Same order as the private saveMarker, but the refresh is a caller-supplied lambda instead of
    // a counter.
    MarkerStore.save(context, marker)
    refresh()
    onDone()
}

internal fun confirmDelete(context: Context, marker: Marker, onDone: () -> Unit, deleting: (Marker?) -> Unit, refresh: () -> Unit) {
    MarkerStore.delete(context, marker.clientId)
    deleting(null)
    refresh()
    onDone()
}

/**
 * Forwards to confirmDelete with the arguments reordered, so the editing setter is the one cleared
 * to null.
 */
internal fun removeMarker(context: Context, marker: Marker, editing: (Marker?) -> Unit, onDone: () -> Unit, refresh: () -> Unit) =
    confirmDelete(context, marker, onDone, editing, refresh)

internal fun deleteEmptyMarkers(targets: List<Marker>, context: Context, onDone: () -> Unit, refresh: () -> Unit, close: () -> Unit) {
    // The close callback runs before the deletions and the toast.
    close()
    targets.forEach { MarkerStore.delete(context, it.clientId) }
    Toast.makeText(context, "Usunięto ${targets.size} ${plZnacznik(targets.size)}", Toast.LENGTH_SHORT).show()
    refresh()
    onDone()
}

/** „Tu”: zadanie w bieżącej pozycji, otwarte do edycji. */
internal fun locateHere(scope: CoroutineScope, context: Context, onDone: () -> Unit, locating: (Boolean) -> Unit, editing: (Marker?) -> Unit, refresh: () -> Unit) {
    // Locating is switched on before launch, and createHereTask switches it off once addMarkerHere
    // returns or throws.
    locating(true)
    scope.launch { createHereTask(context, locating, editing) { refresh(); onDone() } }
}

/** „Z mapy”: zadanie dla wybranego miejsca, otwarte do edycji. */
internal fun assignPlace(context: Context, place: UserPlace, onDone: () -> Unit, editing: (Marker?) -> Unit, refresh: () -> Unit) {
    editing(addPlaceTask(context, place, ""))
    refresh()
    onDone()
}

/** Zadanie w bieżącej pozycji; [busy] gaśnie po obu wynikach, błąd pokazuje toast. */
suspend fun createHereTask(context: Context, busy: (Boolean) -> Unit, editing: (Marker?) -> Unit, reload: () -> Unit) {
    // Busy is cleared before the result is inspected, so it goes off on success and on failure
    // alike. On success the new marker is opened for editing and then reload runs. On failure only
    // a toast is shown.
    val r = runCatching { addMarkerHere(context) }
    busy(false)
    r.onSuccess { editing(it); reload() }
        .onFailure { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
}

internal fun toggledDone(marker: Marker) = marker.copy(
    status = if (marker.done) "todo" else "done",
    doneAt = if (marker.done) null else System.currentTimeMillis(),
)

/**
 * Adapts the three-lambda MarkerRow: the first lambda toggles and saves, the second opens the
 * marker for editing, and the third passes it to guide.
 */
@Composable
internal fun MarkerRow(m: Marker, context: Context, onDone: () -> Unit, refresh: () -> Unit, editing: (Marker?) -> Unit, guide: (Marker?) -> Unit) =
    MarkerRow(m, { saveMarker(context, onDone, refresh, toggledDone(m)) }, { editing(m) }, { guide(m) })

/** Forma słowa po liczbie: 1 zadanie, 2–4 zadania, 5+ zadań (jak w napisach sekcji). */
fun plZnacznik(n: Int): String = when {
    n == 1 -> "zadanie"
    // Worked cases: 22 gives 22%10=2 and 22%100=22, so "zadania". 12 falls in 12..14, so "zadań".
    // 0 and 5 also give "zadań".
    n % 10 in 2..4 && n % 100 !in 12..14 -> "zadania"
    else -> "zadań"
}
