package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteDuty(context: Context, id: Int, reload: MutableIntState) {
    // Failures are dropped silently, with no toast, unlike save and edit.
    withContext(Dispatchers.IO) { runCatching { DutyApi.delete(context, id) } }
    reload.intValue = reload.intValue + 1
}
