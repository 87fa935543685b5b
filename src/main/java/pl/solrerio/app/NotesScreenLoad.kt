/*
 * Fetches notes through NotesApi.list using the current filter states, and returns a Result
 * instead of throwing.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableState

// Pobranie notatek wg aktualnych filtrów.
suspend fun loadNotesPage(
    context: Context,
    typeState: MutableState<String>,
    placeSelState: MutableState<Int>,
    rangeState: MutableState<String>,
    queryState: MutableState<String>,
    mineState: MutableState<Boolean>,
    sortState: MutableState<String>,
) = runCatching {
    // An empty type or a negative place selection stands for no filter, so null is passed.
    NotesApi.list(
        context,
        typeState.value.takeIf { it.isNotEmpty() },
        placeSelState.value.takeIf { it >= 0 },
        fromIso(rangeState.value),
        queryState.value,
        mineState.value,
        sortState.value,
    )
}
