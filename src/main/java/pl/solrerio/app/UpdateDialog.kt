/*
 * Shows a dialog that offers an app update and can download and install it. It states the
 * installed and server versions and the release notes, and links to a changelog dialog. Updater
 * does the download and install on an IO thread, and its progress callbacks are posted to the main
 * thread. Three remembered state values drive the UI: working, progress and error. While working
 * is true, both buttons and outside dismissal are blocked. An error message reveals a fallback
 * button that opens the server's /app page.
 */
package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdateDialog(update: AppUpdate, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    // Progress callbacks come from the IO thread, so this main-looper handler moves each state
    // write onto the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // W trakcie pobierania okna nie da się zamknąć.
    val dismissRequest = remember(onDismiss) {
        { if (!working) onDismiss() }
    }

    // The lambda writes working, progress and error through their delegates, so state changes do
    // not rebuild it; only a change to one of the keys does.
    val download: () -> Unit = remember(context, scope, update, handler, onDismiss) {
        {
            // If the user has not allowed this app to install packages, no download starts.
            if (!context.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(
                    context,
                    "Zezwól aplikacji Floki na instalowanie aplikacji, wróć i dotknij „Pobierz i zainstaluj” jeszcze raz",
                    Toast.LENGTH_LONG,
                ).show()
                // Nothing resumes after the user returns from the permission screen; they must tap
                // the button again so the check runs once more.
                context.startActivity(Updater.permissionIntent(context))
            } else {
                // These are reset before launching, so a retry after a failure hides the old
                // message and restarts the bar at zero.
                working = true
                error = null
                progress = 0f
                scope.launch {
                    // runCatching turns any exception from Updater.install into a Result, and the
                    // coroutine then continues in the scope's context to update state.
                    val result = withContext(Dispatchers.IO) {
                        runCatching {
                            Updater.install(context, update) { p ->
                                handler.post { progress = p }
                            }
                        }
                    }
                    // working is cleared on both outcomes, which re-enables the buttons. If the
                    // exception has no message, its class name is shown instead, for example
                    // IOException.
                    working = false
                    result.onSuccess { onDismiss() }.onFailure { error = it.message ?: it.javaClass.simpleName }
                }
            }
        }
    }

    AlertDialog(
        onDismissRequest = dismissRequest,
        title = { Text("Nowa wersja ${update.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Masz ${Updater.currentName(context)}. Na serwerze jest wersja ${update.name}. " +
                        "Nic jeszcze nie zostało pobrane.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Notes are shown only when they contain non-whitespace text.
                if (update.notes.isNotBlank()) {
                    Text(
                        update.notes,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // This flag is remembered inside the column, and the changelog dialog opens on top
                // of this one.
                var showChangelog by remember { mutableStateOf(false) }
                if (showChangelog) {
                    ChangelogDialog(onDismiss = { showChangelog = false })
                }
                Text(
                    "Dziennik zmian ›",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .clickable { showChangelog = true }
                        .padding(vertical = 4.dp),
                )
                if (working) {
                    Text("Pobieranie…", style = MaterialTheme.typography.bodySmall)
                    // The indicator reads progress through a lambda, so each posted update is
                    // picked up when the bar is drawn.
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                }
                error?.let {
                    Text(
                        "Nie udało się: $it",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Awaryjnie: otwiera stronę /app na serwerze z ustawień.
                    val openStore = remember(context) {
                        {
                            // trimEnd removes every trailing slash from the configured address, so
                            // an address ending in "//" still gives a single slash before app.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Prefs(context).serverUrl.trimEnd('/')}/app")))
                        }
                    }
                    // This fallback appears only while error is non-null, that is, after a failed
                    // attempt.
                    TextButton(onClick = openStore) { Text("Sklep strony (awaryjnie)") }
                }
                Text(
                    "Dane w telefonie zostają. Niewysłane przejazdy wyślą się po aktualizacji.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = download, enabled = !working) { Text("Pobierz i zainstaluj") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !working) { Text("Nie teraz") }
        },
    )
}
