/*
 * Adds a duty for a team, with an optional user, on the IO dispatcher, toasts any thrown error,
 * then increments the reload counter.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDuty(
    context: Context,
    team: Int,
    user: Int?,
    from: LocalDate,
    to: LocalDate,
    note: String,
    reload: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        runCatching { DutyApi.add(context, team, user, from, to, note) }
    }.onFailure {
        Toast.makeText(context, "Nie zapisano: ${it.message}", Toast.LENGTH_LONG).show()
    }
    // Runs after a failure too.
    reload.intValue = reload.intValue + 1
}
