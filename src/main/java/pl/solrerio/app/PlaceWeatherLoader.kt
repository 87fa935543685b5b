/*
 * Fetches weather for a fixed latitude and longitude from Remote, with errors wrapped in run's
 * Result.
 */
package pl.solrerio.app

import android.content.Context

/** Pogoda dla współrzędnych miejsca. */
internal class PlaceWeatherLoader(
    private val context: Context,
    private val lat: Double,
    private val lon: Double,
) {
    fun run() = runCatching { Remote.weather(context, lat, lon) }
}
