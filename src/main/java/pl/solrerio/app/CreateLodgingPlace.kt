/*
 * Saves a lodging place on the server at the device's current location, with a stay from the from
 * state's value to to.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun createLodgingPlace(
    ctx: Context,
    to: String,
    name: MutableState<String>,
    from: MutableState<String>,
) {
    // Współrzędne pobierane przy zapisie, nie trzymane przy pisaniu nazwy.
    val loc = currentLocation(ctx)
    // The name is trimmed before sending, and the radius is fixed at 150 m.
    Remote.createPlace(
        ctx,
        name.value.trim(),
        kind = "lodging",
        lat = loc.latitude,
        lon = loc.longitude,
        radiusM = 150,
        stayFrom = from.value,
        stayTo = to,
    )
}
