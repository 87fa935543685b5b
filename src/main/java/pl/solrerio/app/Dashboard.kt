package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Pogoda + elewacja w danym miejscu, pobierane równolegle; awaria = null. */
private suspend fun hereStripFetch(ctx: Context, l: Location): Pair<Weather?, Double?> = coroutineScope {
    // Both start before any await, so the wait equals the slower request, not the sum.
    val w = async { runCatching { Remote.weather(ctx, l.latitude, l.longitude) }.getOrNull() }
    val e = async { runCatching { Remote.elevation(ctx, l.latitude, l.longitude) }.getOrNull() }
    w.await() to e.await()
}

/** Co 30 s zwiększa licznik banera, żeby wymusić jego odświeżenie. */
internal suspend fun maintBannerTicker(tick: MutableIntState) {
    // Never returns; only cancelling the calling coroutine, noticed at delay, stops it.
    while (true) { delay(30_000); tick.intValue++ }
}
