/*
 * Holds one month's mileage summary: its rows, odometer and GPS kilometre totals, odometer reading
 * counts and comparison totals.
 */
package pl.solrerio.app

/**
 * Fields after cmpRows have defaults, so callers can leave out grouping, plate and month-range
 * details; odoFirst and odoLast may be null.
 */
data class MileageReport(
    val month: String,
    val rows: List<MileageRow>,
    val odoKm: Double,
    val gpsKm: Double,
    val odoMissing: Int,
    val odoEstimated: Int,
    val odoFirst: Double?,
    val odoLast: Double?,
    val haEnabled: Boolean,
    val cmpOdoKm: Double,
    val cmpGpsKm: Double,
    val cmpRows: Int,
    val grouped: Boolean = false,
    val bases: Int = 0,
    val plate: String = "",
    val plates: List<String> = emptyList(),
    val isMain: Boolean = true,
    val firstMonth: String? = null,
    val lastMonth: String? = null
)
