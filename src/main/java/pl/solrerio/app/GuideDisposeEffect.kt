/*
 * Stops location updates and unregisters the sensor listener when the owning Compose effect is
 * disposed, so neither callback keeps writing state afterwards.
 */
package pl.solrerio.app

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

internal class GuideDisposeEffect(
    private val locationClient: FusedLocationProviderClient,
    private val locationCallback: GuideLocationCallback,
    private val sensorManager: SensorManager,
    private val sensorListener: GuideSensorListener
) : DisposableEffectResult {
    override fun dispose() {
        // Needs the same callback instance that was registered, or the updates keep coming.
        locationClient.removeLocationUpdates(locationCallback)
        sensorManager.unregisterListener(sensorListener)
    }
}
