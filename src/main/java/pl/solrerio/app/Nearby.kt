/*
 * Keeps a Compose-visible device location fresh and adds helpers to measure distances, format them
 * and request a route from the server. The composable seeds its state from NearbyCache or a recent
 * fix. While the screen is started and fine location is granted, it re-seeds a stale value and
 * then polls every 30 s, writing each new fix to both the state and NearbyCache. lastKnown turns
 * the fused provider's callbacks into a timed suspend call.
 */
package pl.solrerio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.location.LocationServices
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONObject

@Composable
fun rememberNearbyLocation(): Location? {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The first value comes from NearbyCache, or else the best fix from RecentFixes within the
    // last 10 minutes; remember keeps the state across recompositions.
    val loc = remember { mutableStateOf(NearbyCache.last ?: RecentFixes.best(10 * 60_000L)?.first) }
    LaunchedEffect(owner) {
        // Without permission the effect ends at once, so the location stays at its initial value
        // and is never polled.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return@LaunchedEffect
        // Only poll while the host screen is STARTED; repeatOnLifecycle cancels
        // the block below STARTED and restarts it when the screen starts again.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Warm-start from a recent fix or the last known fused fix.
            val cur = loc.value
            // A value that is null or older than 60 s is replaced; for example, a fix 90 s old
            // triggers re-seeding.
            if (cur == null || System.currentTimeMillis() - cur.time > 60_000) {
                // If neither source yields a fresh fix, the current value is kept, and NearbyCache
                // is written only when the seed is non-null.
                val seed = RecentFixes.best(60_000L)?.first
                    ?: lastKnown(ctx)?.takeIf { System.currentTimeMillis() - it.time < 60_000 }
                    ?: loc.value
                seed?.let { NearbyCache.last = it }
                loc.value = seed
            }
            while (true) {
                // Prefer a fix from the shared feed; otherwise fetch one,
                // bounded to 15 s.
                val fresh = RecentFixes.best(30_000L)?.first
                    ?: withContext(Dispatchers.IO) {
                        // A timeout or an exception yields null, so the previous location stays in
                        // place until the next round.
                        withTimeoutOrNull(15_000) {
                            runCatching { currentLocation(ctx) }.getOrNull()
                        }
                    }
                if (fresh != null) {
                    loc.value = fresh
                    NearbyCache.last = fresh
                }
                // The delay can be cancelled, so leaving STARTED stops the loop here.
                delay(30_000)
            }
        }
    }
    return loc.value
}

/** Last known fused fix if it is under 15 minutes old; null on failure or after 3 s. */
private suspend fun lastKnown(ctx: Context): Location? = withTimeoutOrNull(3_000) {
    suspendCancellableCoroutine { cont ->
        try {
            // Both the failure listener and the catch resume with null; the isActive checks stop a
            // resume after the 3 s timeout has cancelled the continuation.
            LocationServices.getFusedLocationProviderClient(ctx).lastLocation
                .addOnSuccessListener { l ->
                    if (cont.isActive) cont.resume(l?.takeIf { System.currentTimeMillis() - it.time < 15 * 60_000 })
                }
                .addOnFailureListener { if (cont.isActive) cont.resume(null) }
        } catch (_: Throwable) { if (cont.isActive) cont.resume(null) }
    }
}

fun distanceTo(l: Location, lat: Double, lon: Double): Float {
    val out = FloatArray(1)
    // The distance in metres is written into out[0].
    Location.distanceBetween(l.latitude, l.longitude, lat, lon, out)
    return out[0]
}

/**
 * Distances under 1 km round down to 10 m, so 987 becomes "980 m". 5 432 becomes "5.4 km" with
 * PL's separator, and 12 345 becomes "12 km".
 */
fun fmtDist(m: Float): String =
    if (m < 1000f) "${(m / 10).toInt() * 10} m" else if (m < 10000f) "%.1f km".format(PL, m / 1000) else "${(m / 1000).toInt()} km"

// Returns the route's distance (km) and duration (min); a set heading is sent
// normalized to 0..359.
fun Remote.route(ctx: Context, fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
                 heading: Float? = null): Pair<Double, Double> {
    // Locale.US keeps a dot as the decimal separator in the coordinates.
    var url = "/api/route?from=%.6f,%.6f&to=%.6f,%.6f".format(Locale.US, fromLat, fromLon, toLat, toLon)
    // mod keeps the value non-negative, so -90.5 becomes -90 and is sent as 270.
    if (heading != null) url += "&heading=${heading.toInt().mod(360)}"
    val (code, body) = Api.request(Prefs(ctx), "GET", url, null)
    if (code != 200) {
        // The server's "error" text is used when present; otherwise the message is "HTTP <code>".
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
        throw IOException(msg.ifBlank { "HTTP $code" })
    }
    val j = JSONObject(body)
    // optDouble gives NaN for a missing field.
    return j.optDouble("km") to j.optDouble("min")
}
