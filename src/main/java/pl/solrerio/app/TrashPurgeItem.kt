/*
 * Purges one trash entry remotely on the IO dispatcher, then clears the busy flag, drops that
 * entry from the shown list on success and toasts the outcome.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun purgeTrashItem(
    context: Context,
    item: TrashItem,
    busy: MutableState<Boolean>,
    items: MutableState<List<TrashItem>?>,
) {
    val result = withContext(Dispatchers.IO) { runCatching { Remote.trashPurge(context, item.kind, item.id); Unit } }
    busy.value = false
    if (result.isSuccess) {
        // Keeps each entry that differs in kind or id, so only the purged kind-and-id pair is
        // removed; a null list stays null.
        items.value = items.value?.filter { it.kind != item.kind || it.id != item.id }
        Toast.makeText(context, "Usunięto trwale", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show() }
}
