/*
 * Asks Remote for the area at the fix's coordinates, ignoring its Float; any thrown error yields
 * null.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import kotlin.Pair

suspend fun osmAreaNear(
    ctx: Context,
    fix: Pair<Location, Float>,
) = runCatching {
    Remote.osmAreaAt(ctx, fix.first.latitude, fix.first.longitude)
}.getOrNull()
