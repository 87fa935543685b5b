/*
 * Immutable place record with coordinates, pending marker count and optional area.
 */
package pl.solrerio.app

data class CarPlace(
    val id: Int,
    val name: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val markersTodo: Int,
    val areaHa: Double?
)
