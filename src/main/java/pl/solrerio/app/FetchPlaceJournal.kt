package pl.solrerio.app

import android.content.Context

// Ostatnie zdarzenia dotyczące tego punktu (limit 30). Błąd wraca jako
// Result.failure.
internal suspend fun fetchPlaceJournal(context: Context, place: UserPlace): Result<List<TeamEvent>> = try {
    // Only the event list is kept; the pair's second element is discarded.
    val (events, _) = TeamEvents
        .fetch(context, "place_id=${place.id}&limit=30")
    Result.success(events)
} catch (e: Throwable) {
    Result.failure(e)
}
