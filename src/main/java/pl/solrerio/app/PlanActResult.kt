package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Świeżo pobrany plan dla wybranego dnia, z błędem opakowanym w [Result]. */
fun planActResult(context: Context, day: MutableState<String>): Result<DayPlan> =
    runCatching { PlanApi.get(context, day.value, true) }
