package pl.solrerio.app

import android.location.Location

/** Ostatnia pozycja z [rememberNearbyLocation], wspólna dla ekranów. */
object NearbyCache {
    @Volatile var last: Location? = null
}
