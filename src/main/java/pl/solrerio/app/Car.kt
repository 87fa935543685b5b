/*
 * Helpers for the car (Android Auto) screens. Distances are computed from an optional position and
 * shown either as a host-formatted DistanceSpan or as Polish text. Other helpers give a coroutine
 * scope that is cancelled when its screen is destroyed, save a marker at the current position with
 * a toast for either outcome, and build back-button headers that pick the template API by the
 * host's car API level.
 */
package pl.solrerio.app

import android.location.Location
import android.text.SpannableString
import android.text.Spanned

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gives the straight-line distance in meters, which Location.distanceBetween writes into the
 * one-element array. Returns null when no position is known.
 */
internal fun distM(a: Location?, lat: Double, lon: Double): Double? {
    if (a == null) return null
    val r = FloatArray(1)
    Location.distanceBetween(a.latitude, a.longitude, lat, lon, r)
    return r[0].toDouble()
}

/**
 * Under 1000 m the value is rounded to 10 m (347 m → 35 → 350 m). Up to 9999 m it uses the
 * one-decimal kilometer unit, and from 10 km on it uses whole kilometers.
 */
private fun carDistance(meters: Double) =
    if (meters < 1000) Distance.create((meters / 10).roundToLong() * 10.0, Distance.UNIT_METERS)
    else Distance.create(meters / 1000, if (meters < 10_000) Distance.UNIT_KILOMETERS_P1
                        else Distance.UNIT_KILOMETERS)

/**
 * Odległość jako [DistanceSpan] (jednostki formatuje host), dopisana przed resztą tekstu.
 */
internal fun withDistance(meters: Double?, rest: String): CharSequence {
    // A blank rest is replaced by a single space, so the result is never empty.
    if (meters == null) return rest.ifBlank { " " }
    // The leading space at index 0 is the character the span covers, so the host draws the
    // distance there. For example, rest "Dom" yields the distance followed by " · Dom".
    return SpannableString(" " + if (rest.isBlank()) "" else " · $rest").apply {
        setSpan(DistanceSpan.create(carDistance(meters)), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }
}

internal fun distText(meters: Double?): String? = when {
    meters == null -> null
    // For example, 347.2 m gives "350 m stąd" and 1234 m gives "1.2 km stąd" (decimal separator
    // per PL).
    meters < 1000 -> "${(meters / 10).roundToLong() * 10} m stąd"
    else -> String.format(PL, "%.1f km stąd", meters / 1000)
}

/**
 * Null or any unknown kind falls back to "POI".
 */
internal fun kindShort(k: String?) = when (k) {
    "home" -> "Dom"; "farm" -> "Obiekt"; else -> "POI"
}

/**
 * Jeden scope na życie ekranu, anulowany w onDestroy.
 */
internal fun Screen.screenScope(): CoroutineScope {
    // SupervisorJob keeps one failing child from cancelling the others. Main is the dispatcher
    // because the results drive UI calls.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            scope.cancel()
        }
    })
    return scope
}

/**
 * Dodaje zadanie na bieżącej pozycji i informuje o wyniku toastem.
 * null = brak pozycji GPS, zadanie nie zostaje zapisane.
 */
internal fun markerHere(ctx: CarContext, scope: CoroutineScope) {
    scope.launch {
        // Any exception from addMarkerHere becomes null, so it ends in the same failure toast as
        // having no GPS fix.
        val made = withContext(Dispatchers.IO) { runCatching { addMarkerHere(ctx) }.getOrNull() }
        if (made != null) {
            // A failing notification is ignored so the success toast still shows.
            runCatching { MarkerNotify.saved(ctx, made) }
            // Accuracy is truncated to whole meters (7.8 → " ±7 m") and omitted when unknown.
            val acc = made.accuracyM?.let { " ±${it.toInt()} m" } ?: ""
            CarToast.makeText(ctx,
                "📍 Zadanie zapisane$acc – notatkę dopiszesz w telefonie", CarToast.LENGTH_LONG).show()
        } else {
            CarToast.makeText(ctx, "Brak pozycji GPS – zadanie niezapisane",
                CarToast.LENGTH_LONG).show()
        }
    }
}

private fun carBackHeader(title: String) = Header.Builder().setTitle(title).setStartHeaderAction(Action.BACK).build()

/**
 * Hosts at API level 7 or higher get a Header object. Older hosts get the deprecated title and
 * header-action setters, and the ListTemplate variant below does the same.
 */
@Suppress("DEPRECATION")
internal fun PaneTemplate.Builder.backHeader(ctx: CarContext, title: String) =
    if (ctx.carAppApiLevel >= 7) setHeader(carBackHeader(title)) else setTitle(title).setHeaderAction(Action.BACK)

@Suppress("DEPRECATION")
internal fun ListTemplate.Builder.backHeader(ctx: CarContext, title: String) =
    if (ctx.carAppApiLevel >= 7) setHeader(carBackHeader(title)) else setTitle(title).setHeaderAction(Action.BACK)
