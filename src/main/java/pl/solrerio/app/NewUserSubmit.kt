/*
 * Creates a user with the given name on the IO dispatcher, then hands the returned invite to
 * onCreated or shows a long toast with the error message.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NewUserSubmit(
    private val onCreated: (InviteInfo) -> Unit,
    private val ctx: Context,
    private val name: String,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val r = withContext(Dispatchers.IO) { runCatching { Remote.adminCreateUser(ctx, name) } }
        // Cleared before branching, so the busy flag resets on failure as well as success.
        busy.value = false
        r.onSuccess { onCreated(it) }
        r.onFailure { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
    }
}
