/*
 * Holds one day's distance, trip count, driveS and business and private split.
 */
package pl.solrerio.app

import java.time.LocalDate

data class CalendarDay(
    val day: LocalDate, val km: Double, val trips: Int, val driveS: Long,
    val businessKm: Double, val privateKm: Double,
)
