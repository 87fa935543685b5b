/*
 * Fetches the user's places and turns any thrown error into a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadPlacesRepeat(ctx: Context): Result<List<UserPlace>> =
    runCatching { Remote.places(ctx) }
