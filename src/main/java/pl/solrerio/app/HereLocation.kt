package pl.solrerio.app

import android.content.Context
import android.location.Location
import kotlinx.coroutines.withTimeoutOrNull

/** Pozycja „tu jestem”: najlepszy fix z ostatnich 5 minut; potem ostatnia znana pozycja;
 *  na końcu świeży fix z limitem 20 s. */
suspend fun hereLocation(context: Context): Location? {
    // 300 000 ms is five minutes.
    RecentFixes.best(300_000)?.first?.let { return it }
    lastKnownLocation(context)?.let { return it }
    // Null when no fresh fix arrives within 20 s.
    return withTimeoutOrNull(20_000) { currentLocationOrNull(context) }
}
