/*
 * Requests weather for the place's coordinates; any exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadWeatherRemote(context: Context, place: UserPlace): Result<Weather> =
    runCatching { Remote.weather(context, place.lat, place.lon) }
