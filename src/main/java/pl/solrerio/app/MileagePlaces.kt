/*
 * Fetches user places from Remote and turns any thrown exception into a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal fun loadMileagePlaces(ctx: Context): Result<List<UserPlace>> = runCatching { Remote.places(ctx) }
