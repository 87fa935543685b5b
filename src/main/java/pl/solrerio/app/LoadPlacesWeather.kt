package pl.solrerio.app

import android.content.Context

/** Pobiera pogodę dla miejsc; błąd zwracany w [Result]. */
suspend fun loadPlacesWeather(context: Context): Result<Map<Int, Triple<Int, Boolean, Int>>> =
    runCatching { Remote.placesWeather(context) }
