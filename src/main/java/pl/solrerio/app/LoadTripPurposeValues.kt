/*
 * Fetches a day's per-stop visit texts and day note, then seeds the editable state plus the
 * originals that saveTripPurposeChanges compares against.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal fun loadTripPurposeValues(
    ctx: Context,
    day: String,
    stops: List<String>,
    values: SnapshotStateMap<String, String>,
    origState: MutableState<Map<String, String>>,
    noteState: MutableState<String>,
    noteOrigState: MutableState<String>
) {
    // The fetch uses only the day's first seven characters, and any failure falls back to empty,
    // so every stop starts blank.
    val visits = runCatching { Remote.visits(ctx, day.take(7)) }.getOrElse { emptyMap() }
    val note = runCatching { Remote.dayNote(ctx, day) }.getOrElse { "" }
    val initial = stops.associateWith { visits[day to it] ?: "" }
    origState.value = initial
    values.putAll(initial)
    noteState.value = note
    noteOrigState.value = note
}
