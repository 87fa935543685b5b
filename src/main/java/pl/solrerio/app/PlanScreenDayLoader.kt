/*
 * Fetches the plan for the day held in the shared state through PlanApi, turning any thrown error
 * into a failed Result rather than letting it propagate.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

private class PlanScreenDayLoader(private val context: Context, private val day: MutableState<String>) {
    suspend fun load(): Result<DayPlan> {
        return try {
            Result.success(PlanApi.get(context, day.value, true))
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
    }
}
