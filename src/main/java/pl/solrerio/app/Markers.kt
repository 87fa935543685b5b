package pl.solrerio.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Zbiera poprawki GPS przez ~ms i zwraca najlepszą (lub null).
@SuppressLint("MissingPermission")
suspend fun collectFixes(ctx: Context, ms: Long = 6_000): Pair<android.location.Location, Float>? {
    // Fails with IOException before any location request is made when fine location permission has
    // not been granted.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) throw IOException("brak zgody na lokalizację")
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    val collected = mutableListOf<Location>()
    // The timeout ends collection after ms even if the accuracy target is never reached; samples
    // gathered so far are still used below.
    withTimeoutOrNull(ms) {
        suspendCancellableCoroutine<Unit> { cont ->
            val cb = object : LocationCallback() {
                override fun onLocationResult(r: LocationResult) {
                    collected += r.locations
                    // co najmniej 3 próbki i ostatnia dokładniejsza niż 5 m — wtedy kończymy
                    if (collected.size >= 3 && collected.last().accuracy < 5f && cont.isActive) cont.resume(Unit)
                }
            }
            // Requests high-accuracy updates every 1000 ms, so the default 6000 ms window allows
            // about six callbacks.
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
            client.requestLocationUpdates(req, cb, android.os.Looper.getMainLooper())
            // Unregisters the callback when the timeout cancels the wait, so updates stop once
            // collection ends.
            cont.invokeOnCancellation { client.removeLocationUpdates(cb) }
            (cont.context[Job] ?: return@suspendCancellableCoroutine).invokeOnCompletion { client.removeLocationUpdates(cb) }
        }
    }
    if (collected.isEmpty()) return null
    // Overwrites every sample's timestamp with one shared current time before the samples are
    // added to RecentFixes.
    val now = System.currentTimeMillis(); collected.forEach { it.time = now }
    collected.forEach { RecentFixes.add(it) }
    // Returns whatever RecentFixes picks with a window of ms + 2_000, which is 8_000 for the
    // default.
    return RecentFixes.best(ms + 2_000)
}

// Zadanie przypięte do zapisanego miejsca, oznaczone jako oczekujące.
fun addPlaceTask(ctx: Context, p: UserPlace, note: String): Marker {
    // Uses the place's coordinates with null accuracy and marks the marker pending.
    val m = Marker.new(p.lat, p.lon, null, note).copy(pending = true)
    MarkerStore.save(ctx, m); EventLog.add(ctx, "Zadanie dla „${p.name}”: ${note.take(40)}"); return m
}

// Zapisz zadanie w bieżącym miejscu (najlepszy ostatni fix -> zbieranie fixów -> bieżąca lokalizacja)
suspend fun addMarkerHere(ctx: Context, note: String = ""): Marker {
    // Each fallback runs only if the previous one yields null; a missing permission makes
    // collectFixes throw, and that exception propagates.
    val fix = RecentFixes.best() ?: collectFixes(ctx) ?: currentLocation(ctx).let { Pair(it, it.accuracy) }
    val (loc, acc) = fix
    val m = Marker.new(loc.latitude, loc.longitude, acc.toDouble(), note)
    MarkerStore.save(ctx, m)
    // Keeps the saved marker in MarkerNoteReceiver.lastSaved under its clientId.
    MarkerNoteReceiver.lastSaved[m.clientId] = m
    // toInt truncates the accuracy, so 4.7 m is logged as 4 m.
    EventLog.add(ctx, "Zadanie: zapisane ±${acc.toInt()} m")
    return m
}

// Udostępnij zadanie
fun shareMarker(ctx: Context, m: Marker) {
    // A blank note becomes "Zadanie", and a place name is appended after a dash, for example
    // "Zadanie – Dom".
    val what = m.note.ifBlank { "Zadanie" } + (m.placeName?.let { " – $it" } ?: "")
    val text = what + "\n" + fmtCoords(m.lat, m.lon) + "\n" + mapsLink(m.lat, m.lon)
    // The chooser uses the short label as the subject and the full text, with coordinates and
    // link, as the body.
    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, what).putExtra(Intent.EXTRA_TEXT, text), "Wyślij zadanie"))
}
