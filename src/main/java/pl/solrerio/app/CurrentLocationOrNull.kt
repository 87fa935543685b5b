package pl.solrerio.app

import android.content.Context
import android.location.Location

/** Jednorazowa pozycja; null gdy nieznana. */
suspend fun currentLocationOrNull(context: Context): Location? =
    runCatching { currentLocation(context) }.getOrNull()
