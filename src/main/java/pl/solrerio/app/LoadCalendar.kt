/*
 * Reads the current month and category states once, fetches that calendar month, and returns any
 * thrown error as a failed Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal suspend fun loadCalendar(
    ctx: Context, src: String, month: MutableState<YearMonth>,
    category: MutableState<String>,
): Result<CalendarMonth> =
    runCatching { Remote.calendar(ctx, month.value, src, category.value) }
