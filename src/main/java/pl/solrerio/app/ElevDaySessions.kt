package pl.solrerio.app

import android.content.Context
import java.time.LocalDate

/** Dzisiejsze sesje GPS dłuższe niż 300 m; gdy ich brak —
 *  najnowsza taka sesja z ostatnich 30 dni. Zwraca (czyDzisiaj, sesje). */
fun elevDaySessions(context: Context): Result<Pair<Boolean, List<RemoteSession>>> = runCatching {
    val today = LocalDate.now()
    val todays = Remote.sessions(context, today, today, "gps", 20)
        .filter { (it.distanceM ?: 0.0) > 300 }
    if (todays.isNotEmpty()) true to todays.sortedBy { it.startedAt }
    else {
        val recent = Remote.sessions(context, today.minusDays(30), today, "gps", 50)
            .filter { (it.distanceM ?: 0.0) > 300 }
        // take(1) keeps only the newest; empty when no session qualifies.
        false to recent.sortedByDescending { it.startedAt }.take(1)
    }
}
