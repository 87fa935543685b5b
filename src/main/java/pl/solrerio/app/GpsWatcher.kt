/*
 * Keeps the shared GpsState up to date from the lifecycle of the current owner. On ON_START it
 * refreshes the permission and enabled flags, seeds a fix from the last known GPS location and
 * registers for GPS updates. On ON_STOP it removes them. A separate coroutine writes the clock
 * `GpsState.now` once per second while the owner is at least STARTED.
 */
package pl.solrerio.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/** Karmi GpsState (zgoda, włączona lokalizacja, ostatni fix, zegar), dopóki ekran jest co najmniej STARTED. */
@SuppressLint("MissingPermission")
@Composable
fun GpsWatcher() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        val cb = object : LocationListener {
            override fun onLocationChanged(l: Location) { GpsState.fix = l }
            // Toggling any provider re-reads the overall location switch rather than the state of
            // that provider.
            override fun onProviderEnabled(provider: String) { GpsState.enabled = lm.isLocationEnabled }
            override fun onProviderDisabled(provider: String) { GpsState.enabled = lm.isLocationEnabled }
        }
        // Guards against registering twice and against removing updates that were never requested.
        var registered = false
        fun start() {
            GpsState.perm = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            GpsState.enabled = lm.isLocationEnabled
            // The flags are refreshed on every start, even when already registered. Without
            // permission, nothing is registered until a later ON_START finds it granted.
            if (!GpsState.perm || registered) return
            // Seeds only an empty fix, so a newer fix is never overwritten.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { if (GpsState.fix == null) GpsState.fix = it }
            // Asks for updates at most every 1000 ms with a 0 m minimum distance. A failure leaves
            // `registered` false, so the next start retries.
            registered = runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, cb, Looper.getMainLooper()) }.isSuccess
        }
        fun stop() { if (registered) { lm.removeUpdates(cb); registered = false } }
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) start() else if (e == Lifecycle.Event.ON_STOP) stop()
        }
        // A newly added observer is brought up to the current state, so an owner that is already
        // started gets ON_START at once.
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs); stop() }
    }
    // zegar świeżości fixa (GpsState.level porównuje z now)
    LaunchedEffect(owner) {
        // Cancels the loop when the owner drops below STARTED and starts it again on return.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) { GpsState.now = System.currentTimeMillis(); delay(1_000) }
        }
    }
}
