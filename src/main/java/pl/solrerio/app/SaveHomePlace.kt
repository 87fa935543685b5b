/*
 * Saves a location as a home place remotely: an existing place is updated, otherwise a new one is
 * created, and any failure becomes a failed Result.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState

suspend fun saveHomePlace(place: UserPlace?, ctx: Context, loc: Location, nameState: MutableState<String>): Result<Unit> =
    runCatching {
        if (place != null) {
            // Keeps the existing radius; the trimmed current name replaces the old one.
            Remote.updatePlace(ctx, place.id, name = nameState.value.trim(),
                kind = "home", radiusM = place.radiusM,
                lat = loc.latitude, lon = loc.longitude)
        } else {
            Remote.createPlace(ctx, nameState.value.trim(), "home", loc.latitude, loc.longitude, 300)
        }
    }
