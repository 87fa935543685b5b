/*
 * Fetches markers from Remote and turns any thrown exception into a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadMarkers(
    context: Context,
    placeId: Int?,
    outside: Boolean
): Result<List<Marker>> = runCatching { Remote.markers(context, placeId, outside) }
