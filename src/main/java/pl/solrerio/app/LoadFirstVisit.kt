/*
 * Returns the place's first visit, or null if it has none, wrapped in a Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadFirstVisit(context: Context, place: UserPlace): Result<PlaceVisit?> =
    runCatching { loadVisits(context, place.id).firstOrNull() }
