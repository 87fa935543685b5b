package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth

internal fun loadMileageReport(
    ctx: Context,
    monthKey: String,
    weekly: MutableState<Boolean>,
    source: MutableState<String>,
    plate: MutableState<String>,
    category: MutableState<String>,
    fill: MutableState<Boolean>,
    group: MutableState<Boolean>,
    week: MutableState<LocalDate>,
): Result<MileageReport> = runCatching {
    // Monthly mode uses monthKey as given. Weekly mode ignores it and works out months from week.
    if (!weekly.value) Remote.mileage(ctx, monthKey, source.value, plate.value, category.value, fill.value, group.value)
    else {
        // A week may span two months; fetch each distinct month and merge
        val months = listOf(YearMonth.from(week.value), YearMonth.from(week.value.plusDays(6))).distinct()
        // A week starting on the 29th of a 31-day month ends in the next month, so two reports are
        // fetched. Any single failure fails the whole result.
        weekReport(months.map {
            Remote.mileage(ctx, it.toString(), source.value, plate.value, category.value, fill.value, group.value)
        }, week.value)
    }
}

/**
 * Raport tygodnia z raportów miesięcy, które tydzień obejmuje: wiersze z dni od [start] do
 * [start] + 6 (w kolejności miesięcy) i sumy policzone od nowa z tych wierszy. Pozostałe pola
 * (auto, lista aut, zakres miesięcy) z pierwszego raportu.
 */
internal fun weekReport(reports: List<MileageReport>, start: LocalDate): MileageReport {
    val from = start.toString(); val to = start.plusDays(6).toString()
    val rows = reports.flatMap { it.rows }.filter { it.date in from..to }
    val cmp = rows.filter { it.odoKm != null && !it.estimated }
    return reports.first().copy(
        rows = rows,
        odoKm = rows.sumOf { it.odoKm ?: 0.0 }, gpsKm = rows.sumOf { it.gpsKm },
        odoMissing = rows.count { it.odoKm == null }, odoEstimated = rows.count { it.estimated },
        odoFirst = rows.firstOrNull()?.odoStart, odoLast = rows.lastOrNull()?.odoEnd,
        haEnabled = reports.any { it.haEnabled },
        cmpOdoKm = cmp.sumOf { it.odoKm!! }, cmpGpsKm = cmp.sumOf { it.gpsKm }, cmpRows = cmp.size,
    )
}
