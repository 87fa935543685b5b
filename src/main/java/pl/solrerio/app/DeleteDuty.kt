/*
 * Deletes one duty on the IO dispatcher, then increments the shared reload counter.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteDuty(context: Context, id: Int, reload: MutableIntState) {
    // Failures are reported with a toast, like save and edit.
    withContext(Dispatchers.IO) { runCatching { DutyApi.delete(context, id) } }
        .onFailure { Toast.makeText(context, "Nie usunięto: ${it.message}", Toast.LENGTH_LONG).show() }
    // This runs after a failed delete too, so a reload follows either outcome.
    reload.intValue = reload.intValue + 1
}
