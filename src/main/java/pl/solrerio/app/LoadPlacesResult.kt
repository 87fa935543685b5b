/*
 * Loads places through Remote.places and turns any thrown exception into a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun LoadPlacesResult(ctx: Context): Result<List<UserPlace>> = runCatching { Remote.places(ctx) }
