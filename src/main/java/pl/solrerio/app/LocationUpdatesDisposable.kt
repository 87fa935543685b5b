/*
 * Undoes a location-tracking setup when a Compose effect leaves composition: it detaches the
 * lifecycle observer and stops the fused location updates delivered to the callback.
 */
package pl.solrerio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.FusedLocationProviderClient

class LocationUpdatesDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
    private val client: FusedLocationProviderClient,
    private val cb: OfflineMapLocationCallback,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
        client.removeLocationUpdates(cb)
    }
}
