/*
 * Adapts the API 33 Geocoder callback to a suspended coroutine, resuming with the first address,
 * or null on error or empty result.
 */
package pl.solrerio.app

import android.location.Address
import android.location.Geocoder

import androidx.annotation.RequiresApi

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

@RequiresApi(33)
internal class GpsAddressListener(private val cont: CancellableContinuation<Address?>) :
    Geocoder.GeocodeListener {
    override fun onGeocode(list: MutableList<Address>) {
        // Skips resuming after cancellation or completion.
        if (cont.isActive) cont.resume(list.firstOrNull())
    }

    override fun onError(msg: String?) {
        if (cont.isActive) cont.resume(null)
    }
}
