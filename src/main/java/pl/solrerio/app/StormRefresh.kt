/*
 * Runs the storm check on the IO dispatcher, then reads StormAlert.status into the UI state and
 * clears the busy flag.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// kontrola burzy + odswiezenie stanu UI.
internal suspend fun refreshStormStatus(
    ctx: Context,
    st: MutableState<StormAlert.Status>,
    busy: MutableState<Boolean>,
) {
    // A failing check is swallowed, so the status read and the busy reset below still run.
    withContext(Dispatchers.IO) { runCatching { StormAlert.check(ctx) } }
    st.value = StormAlert.status(ctx)
    busy.value = false
}
