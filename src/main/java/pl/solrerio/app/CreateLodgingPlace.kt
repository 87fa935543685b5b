package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun createLodgingPlace(
    ctx: Context,
    to: String,
    name: MutableState<String>,
    from: MutableState<String>,
) {
    // Współrzędne pobierane przy zapisie, nie trzymane przy pisaniu nazwy.
    val loc = currentLocation(ctx)
    // The name is trimmed; category and radius are fixed, and exceptions from Remote reach the
    // caller.
    Remote.createPlace(
        ctx,
        name.value.trim(),
        category = "lodging",
        lat = loc.latitude,
        lon = loc.longitude,
        radius = 150,
        from = from.value,
        to = to,
    )
}
