/*
 * Sets or clears the place's lock flag remotely; any exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun setPlaceLockRemote(context: Context, place: UserPlace, on: Boolean): Result<Unit> =
    runCatching { Remote.setPlaceLock(context, place.id, on) }
