/*
 * Empties the trash remotely on the IO dispatcher, then on the calling dispatcher clears the busy
 * flag, shows an empty list on success and toasts either confirmation or the error message.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun emptyTrash(context: Context, busy: MutableState<Boolean>, items: MutableState<List<TrashItem>?>) {
    val result = withContext(Dispatchers.IO) { runCatching { Remote.trashEmpty(context) } }
    // Cleared before checking the result, so success and failure both release the busy state.
    busy.value = false
    if (result.isSuccess) {
        items.value = emptyList()
        Toast.makeText(context, "Kosz opróżniony", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show() }
}
