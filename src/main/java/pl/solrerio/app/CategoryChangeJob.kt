/*
 * Sends a category change off the Main thread. If the call throws, it restores the previous
 * category through onCategory and shows a short toast with the error message.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** setCategory fired off the Main thread; on failure revert via [onCategory]. */
class CategoryChangeJob(
    private val onCategory: (String) -> Unit,
    private val prev: String,
    private val ctx: Context,
    private val id: String,
    private val c: String,
) {
    suspend fun run() {
        val r = withContext(Dispatchers.IO) { runCatching { Remote.setCategory(ctx, id, c) } }
        if (r.isFailure) {
            // A success calls nothing back, so the caller's current category is left as it is.
            onCategory(prev)
            Toast.makeText(ctx, "Nie udało się: " + r.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
        }
    }
}
