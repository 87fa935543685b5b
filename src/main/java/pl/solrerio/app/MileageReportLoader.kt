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
