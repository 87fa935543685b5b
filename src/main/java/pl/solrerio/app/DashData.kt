package pl.solrerio.app

/**
 * A null devices value means the server sent no "devices" array, which is distinct from an empty
 * list. Each places entry is a name paired with its visit count.
 */
data class DashData(
    val now: String,
    val today: DashSum,
    val driveMin: Int,
    val onsiteMin: Int,
    val longestPlace: String,
    val week: DashSum,
    val days: List<DashDay>,
    val month: DashSum,
    val monthName: String,
    val places: List<Pair<String, Int>>,
    val plan: DashPlan?,
    val devices: List<DashDevice>?,
    // Czy km pochodzi z licznika auta. Domyslnie false.
    val odometer: Boolean = false,
    /** Typowy dzienny przebieg (km). 0 = brak danych. */
    val typicalKm: Double = 0.0,
    val typicalDays: Int = 0,
    /** Poprzedni miesiac: suma km i do ktorego dnia. */
    val prevMonthKm: Double = 0.0,
    val prevMonthTo: String = "",
    /** Projekcja km biezacego miesiaca; 0 gdy brak. */
    val monthProjKm: Double = 0.0,
)
