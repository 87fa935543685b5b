/*
 * Fetches markers from Remote and returns any thrown exception as a failed Result instead of
 * rethrowing it.
 */
package pl.solrerio.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope

class LoadMarkers(
    private val ctx: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<Marker>> = runCatching { Remote.markers(ctx) }
}
