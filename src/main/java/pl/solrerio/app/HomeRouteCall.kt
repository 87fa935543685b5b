package pl.solrerio.app

import android.content.Context
import android.location.Location

/** Trasa "Do domu" z bieżącej lokalizacji do zapisanego domu.
 *  Kierunek jazdy podawany tylko przy prędkości powyżej 4 m/s. */
internal suspend fun homeRouteCall(
    ctx: Context,
    here: Location,
    home: DocPlace,
): Result<Pair<Double, Double>> = runCatching {
    // Heading is sent only above 4 m/s (14.4 km/h); exactly 4 m/s sends null.
    val heading = if (here.hasBearing() && here.hasSpeed() && here.speed > 4.0f) {
        here.bearing
    } else {
        null
    }
    // Exceptions from Remote.route become a failed Result.
    Remote.route(
        ctx,
        here.latitude,
        here.longitude,
        home.lat,
        home.lon,
        heading,
    )
}
