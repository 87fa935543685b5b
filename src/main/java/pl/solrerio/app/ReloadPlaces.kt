/*
 * Fetches places on the IO dispatcher, then bumps the reload counter.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reloadPlaces(ctx: Context, reload: MutableIntState) {
    withContext(Dispatchers.IO) { loadPlaces(ctx) }
    // The counter is bumped even after a failed fetch, because loadPlaces returns errors as a
    // Result.
    reload.intValue++
}
