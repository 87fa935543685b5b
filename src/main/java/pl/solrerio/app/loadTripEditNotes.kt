package pl.solrerio.app

import android.content.Context

/** Wczytuje istniejący cel i notatkę dnia; przy błędzie zwraca puste wartości. */
fun loadTripEditNotes(
    place: String?, ctx: Context, day: String,
): Pair<String, String> {
    val visit = runCatching {
        if (place != null) {
            // Visits are fetched for the month (the first seven characters of day) and keyed by
            // the (day, place) pair.
            Remote.visits(ctx, day.take(7))[day to place] ?: ""
        } else ""
    }.getOrDefault("")
    // A failed note fetch yields empty text without discarding the visit.
    val note = runCatching { Remote.dayNote(ctx, day) }.getOrDefault("")
    return visit to note
}
