package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Pętla odświeżania planu co minutę. W trakcie przesuwania przystanku plan nie jest
 *  pobierany; błąd pokazujemy tylko, gdy nie ma jeszcze żadnego planu. */
suspend fun planRefreshLoop(
    dragId: MutableState<Int?>,
    ctx: Context,
    day: MutableState<String>,
    stops: SnapshotStateList<PlanStop>,
    plan: MutableState<DayPlan?>,
    error: MutableState<String?>,
    calView: MutableState<String>,
    refreshing: MutableState<Boolean>,
) {
    while (true) {
        if (dragId.value == null) {
            // Errors are caught inside the IO block, so one failed fetch never ends the loop.
            val result = withContext(Dispatchers.IO) { runCatching { PlanApi.get(ctx, day.value, true) } }
            result.onSuccess { if (dragId.value == null) showPlan(stops, plan, error, it) }
            // On failure a plan already shown stays on screen; the message is set only while no
            // plan exists.
            result.exceptionOrNull()?.let { e -> if (plan.value == null) error.value = e.message }
        }
        // The refresh flag is reset only while calView is empty.
        if (calView.value.isEmpty()) refreshing.value = false
        delay(60_000L)
    }
}
