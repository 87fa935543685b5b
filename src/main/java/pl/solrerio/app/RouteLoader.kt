package pl.solrerio.app

import android.content.Context
import android.location.Location

/** Trasa z bieżącej pozycji do miejsca. */
internal class RouteLoader(
    private val context: Context,
    private val location: Location,
    private val place: UserPlace,
) {
    /**
     * Failures return as a failed Result. The start point is the Location passed at construction,
     * never refreshed here.
     */
    fun run() = runCatching {
        Remote.route(
            context, location.latitude, location.longitude, place.lat, place.lon,
            // kierunek jazdy z GPS (bearing) – tylko gdy urządzenie jedzie szybciej niż 4 m/s
            if (location.hasBearing() && location.hasSpeed() && location.speed > 4f) location.bearing else null,
        )
    }
}
