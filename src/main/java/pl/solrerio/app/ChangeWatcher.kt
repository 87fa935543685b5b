package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ChangeWatcher(
    private val ctx: Context,
    private val reload: MutableIntState,
) {
    // Polls for changes forever; bumps the reload counter whenever the reported value differs
    // and backs off for 15 seconds when no value comes back.
    suspend operator fun invoke(scope: CoroutineScope) {
        val prefs = Prefs(ctx)
        // The first answer only sets the baseline, so startup never bumps the reload counter. If
        // no answer comes back, -1 is used instead.
        var last = withContext(Dispatchers.IO) { Api.waitChanges(prefs, -1) } ?: -1
        while (true) {
            val v = withContext(Dispatchers.IO) { Api.waitChanges(prefs, last) }
            if (v == null) {
                delay(15_000)
            } else if (v != last) {
                last = v
                reload.intValue += 1
            }
        }
    }
}
