package pl.solrerio.app

/** Jedna godzina prognozy: temperatura, prawdopodobieństwo opadu, kod pogody. */
data class WeatherHour(
    val time: String,
    val temp: Double?,
    val precipProb: Double?,
    val code: Int
)
