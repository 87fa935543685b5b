package pl.solrerio.app

/**
 * Single mileage row.
 */
data class MileageRow(
    val id: String,
    val lastId: String,
    val ids: List<String>,
    val segments: Int,
    val date: String,
    val startTime: String,
    val endTime: String,
    val from: String,
    val to: String,
    val source: String,
    val category: String,
    val odoStart: Double?,
    val odoEnd: Double?,
    val odoKm: Double?,
    val gpsKm: Double,
    val odoStartSrc: String,
    val odoEndSrc: String,
    val route: String = "",
    val legs: Int = 1,
    val incomplete: Boolean = false,
    val days: List<Pair<String, Double>> = emptyList(),
    val joins: List<String> = emptyList(),
    val endDate: String? = null,
) {
    // True when either odometer reading comes from a GPS estimate.
    val estimated: Boolean get() = odoStartSrc == "gps" || odoEndSrc == "gps"
}
