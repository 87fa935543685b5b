/*
 * Restores one trash item off the main thread, then clears the busy flag, drops the item from the
 * shared list on success and shows a toast for either outcome.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RestoreTrashItemLambda(
    private val ctx: Context,
    private val item: TrashItem,
    private val busy: MutableState<Boolean>,
    private val items: MutableState<List<TrashItem>?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The restore runs on the IO dispatcher and reports its outcome as a Result
        val r = withContext(Dispatchers.IO) { restoreTrashItem(ctx, item) }
        // Cleared whether the restore succeeded or failed.
        busy.value = false
        if (r.isSuccess) {
            // Items match on both kind and id; a null list stays null.
            items.value = items.value?.filterNot { it.kind == item.kind && it.id == item.id }
            Toast.makeText(ctx, "Przywrócono z kosza", Toast.LENGTH_SHORT).show()
        }
        r.exceptionOrNull()?.let { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show() }
    }
}
