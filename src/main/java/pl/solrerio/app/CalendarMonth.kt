/*
 * Holds one month's day entries keyed by date, plus month totals and maxKm.
 */
package pl.solrerio.app

import java.time.LocalDate
import java.time.YearMonth

data class CalendarMonth(
    val month: YearMonth,
    val days: Map<LocalDate, CalendarDay>,
    val totalKm: Double,
    val trips: Int,
    val daysDriven: Int,
    val maxKm: Double,
)
