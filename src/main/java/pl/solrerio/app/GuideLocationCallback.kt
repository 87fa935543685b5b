/*
 * Copies each fix's latest location into the shared here state, which feeds the declination
 * calculation.
 */
package pl.solrerio.app

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class GuideLocationCallback(
    private val here: MutableState<Location?>
) : LocationCallback() {
    override fun onLocationResult(r: LocationResult) {
        // A result with no location leaves the previous value in place.
        val loc = r.lastLocation ?: return
        here.value = loc
    }
}
