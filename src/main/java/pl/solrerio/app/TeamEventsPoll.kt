package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Pętla: reguły drużyn przy każdej zmianie serwera (long-poll), awaria -> sam zapas co 15s. */
suspend fun teamEventsPoll(prefs: Prefs, ctx: Context) {
    // If the first call fails, the loop starts from -1, so any version it then gets counts as a
    // change.
    var v = withContext(Dispatchers.IO) { waitChangesAny(prefs) } ?: -1L
    while (true) {
        val nv = withContext(Dispatchers.IO) { waitChangesSince(prefs, v) }
        when {
            // On failure, wait 15s and keep v.
            nv == null -> delay(15_000)
            // An unchanged version means nothing to do, so poll again at once.
            nv != v -> {
                v = nv
                if (prefs.teams.isNotEmpty()) withContext(Dispatchers.IO) { teamEventsCheck(ctx) }
            }
        }
    }
}
