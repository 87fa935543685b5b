/*
 * Fetches the user's places and returns any thrown exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

private suspend fun loadLodgingPlaces(ctx: Context): Result<List<UserPlace>> =
    runCatching { Remote.places(ctx) }
