/*
 * Reads the stored purpose for this day and place, plus the day's note. Each read falls back to an
 * empty string on its own failure.
 */
package pl.solrerio.app

import android.content.Context

/** Wczytuje istniejące wartości cel/notatka; przy błędzie zwraca puste wartości. */
fun loadTripExpandedNotes(place: String?, ctx: Context, day: String): Pair<String, String> {
    val purpose = runCatching {
        if (place != null) {
            // Visits are fetched per month, keyed by the first seven characters of day.
            val yyyymm = day.take(7)
            Remote.visits(ctx, yyyymm)[day to place] ?: ""
        } else ""
    }.getOrDefault("")
    val note = runCatching { Remote.dayNote(ctx, day) }.getOrDefault("")
    return purpose to note
}
