package pl.solrerio.app

import android.content.Context

/** Odświeża dane użytkownika + listę aut z serwera. */
fun remoteRefresh(ctx: Context): Result<List<String>> {
    // A failed profile refresh is ignored; only the vehicle sync result is returned.
    runCatching { Remote.refreshMe(ctx) }
    return runCatching { Remote.syncVehicles(ctx) }
}
