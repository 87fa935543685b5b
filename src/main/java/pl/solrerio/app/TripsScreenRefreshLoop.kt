/*
 * Reloads sessions and setup into Compose state every 1.5 s and only stops when its coroutine is
 * cancelled.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Keeps the local cards fresh by reloading them every 1.5 s. */
internal suspend fun refreshTrips(
    db: Db,
    ctx: Context,
    local: MutableState<List<SessionRow>>,
    setup: MutableState<Setup>,
    localReady: MutableState<Boolean>,
) {
    while (true) {
        val (rows, s) = loadTripsData(db, ctx)
        local.value = rows
        setup.value = s
        // Set only after the first load has stored its data, so readiness means the data is there.
        localReady.value = true
        delay(1500)
    }
}
