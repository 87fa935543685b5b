/*
 * Builds a callback that launches in scope, calls Remote.archive with false for the session on the
 * IO dispatcher, then updates the shared trips list and shows a toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun restoreTripAction(
    scope: CoroutineScope,
    context: Context,
    session: RemoteSession,
    tripsDelegate: MutableState<List<RemoteSession>?>,
): () -> Unit {
    return {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { Remote.archive(context, session.id, false); Unit }
            }
            // Runs after withContext returns, back on the scope's own dispatcher.
            if (result.isSuccess) {
                // Drops every entry with this session's id; a null list stays null.
                tripsDelegate.value = tripsDelegate.value?.filterNot { it.id == session.id }
                Toast.makeText(context, "Przywrócono do Przejazdów", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Nie udało się: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
