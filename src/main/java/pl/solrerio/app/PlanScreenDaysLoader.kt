/*
 * Fetches PlanApi's day list for the month held in the shared state, passing that month's first
 * date. For example, 2024-05 becomes "2024-05-01" via atDay(1).toString(). Errors come back as a
 * failed Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class PlanScreenDaysLoader(private val context: Context, private val calMonth: MutableState<YearMonth>) {
    suspend fun load(): Result<List<Pair<String, Int>>> {
        return try {
            Result.success(PlanApi.days(context, calMonth.value.atDay(1).toString()))
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
    }
}
