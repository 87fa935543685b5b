package pl.solrerio.app

/**
 * Snapshot bieżących warunków pogodowych wraz z prognozą godzinową.
 */
data class Weather(
    val time: String,
    val temp: Double?,
    val feels: Double?,          // temperatura odczuwalna
    val humidity: Double?,
    val precip: Double?,
    val cloud: Double?,
    val wind: Double?,
    val gusts: Double?,
    val windFrom: String,        // kierunek, z którego wieje wiatr
    val radiation: Double?,
    val code: Int,
    val desc: String,
    val isDay: Boolean,
    val stormLevel: Int,
    val stormLabel: String,
    val stormAt: String?,        // null, gdy brak
    val hours: List<WeatherHour> // prognoza godzinowa
)
