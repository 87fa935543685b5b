/*
 * Pushes each location result's latest fix into a Compose state, so readers of that state
 * recompose.
 */
package pl.solrerio.app

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class OfflineMapLocationCallback(private val me: MutableState<Location?>) : LocationCallback() {
    override fun onLocationResult(r: LocationResult) {
        me.value = r.lastLocation
    }
}
