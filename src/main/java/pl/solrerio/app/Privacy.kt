/*
 * Deletes the user's account on the server off the main thread, then wipes the stored token, user
 * name and admin flag, logs the event and shows a toast. Loading and saving privacy settings use
 * the same pattern: an IO-dispatched remote call whose exceptions become a failed Result.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPrivacy(ctx: Context): Result<Remote.Privacy> =
    withContext(Dispatchers.IO) { runCatching { Remote.privacy(ctx) } }

private suspend fun savePrivacy(ctx: Context, hide: Boolean, days: Int?): Result<Unit> =
    withContext(Dispatchers.IO) { runCatching { Remote.setPrivacy(ctx, hide, days) } }

private suspend fun deleteAccountRemote(ctx: Context, typed: MutableState<String>): Result<Unit> =
    withContext(Dispatchers.IO) {
        // The typed confirmation text is trimmed, so leading or trailing spaces do not affect what
        // the server receives.
        runCatching { Remote.deleteAccount(ctx, typed.value.trim()) }
    }

internal suspend fun runDeleteAccount(
    ctx: Context,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
    err: MutableState<String?>,
) {
    val result = deleteAccountRemote(ctx, typed)
    // Busy is cleared before branching, so the progress state ends on both success and failure.
    busy.value = false
    result
        .onSuccess {
            val prefs = Prefs(ctx)
            prefs.token = ""
            prefs.userName = ""
            prefs.isAdmin = false
            UiState.linkTick++
            EventLog.add(ctx, "Konto usunięte na żądanie użytkownika")
            Toast.makeText(ctx, "Konto usunięte", Toast.LENGTH_LONG).show()
            // onDismiss runs before onDeleted, so the dialog closes before the caller reacts to
            // the deletion.
            onDismiss()
            onDeleted()
        }
        .onFailure { err.value = it.message }
}
