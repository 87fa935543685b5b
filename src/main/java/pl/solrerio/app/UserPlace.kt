package pl.solrerio.app

// Miejsce użytkownika.
data class UserPlace(
    val id: Int,
    val name: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val visits: Int,
    val lastVisit: Long?,
    val markersTodo: Int = 0,
    val area: List<DoubleArray>? = null,
    val areaHa: Double? = null,
    val perimeterM: Double? = null,
    val offroadM: Double = 0.0,
    val photos: Int = 0,
    val sharedBy: String? = null,
    val teamId: Int? = null,
    val teamName: String? = null,
    val teamBy: String? = null,
    val teamAdmin: Boolean = false,
    val teamMine: Boolean = false,
    val note: String = "",
    val categoryId: Int? = null,
    val category: String? = null,
    val ownColor: String = "",
    val color: String = "",
    val marginM: Int = 0,              // bufor wokół powierzchni (metry)
    val stayFrom: String? = null,
    val stayTo: String? = null,
    val elevM: Int? = null,
    val elevMin: Int? = null,
    val elevMax: Int? = null,
    val readOnly: Boolean = false,
    val canEdit: Boolean = true,
    val zone: List<DoubleArray>? = null,
    val sharedTo: String? = null,              // komu udostępniono
    val noShare: Boolean = false,              // oznaczone nigdy-nie-udostępniaj
    val wfsRef: String? = null,                // identyfikator obiektu w ewidencji (WFS)
    val wsStatus: Status? = null,              // stan współrzędnych budowli
) {
    // Powierzchnia z obrysem i znanym polem poniżej 0,004 ha
    fun isSquare(): Boolean = area != null && (areaHa ?: 1.0) < 0.004
}

/** Stan współrzędnych budowli: POM – czeka na pomiar. */
enum class Status { POM }
