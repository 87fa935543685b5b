/*
 * Loads the chosen backup on the IO dispatcher, keeps its bytes in impBody, dry-runs the import
 * for impTeam's team and puts the JSON report into report; busy is cleared whether the read, the
 * import or neither fails.
 */
package pl.solrerio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Czyta wybrany plik (IO), przechowuje bajty i uruchamia dry-run.
private suspend fun pickBackupFile(
    ctx: android.content.Context, uri: android.net.Uri,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    impBody: androidx.compose.runtime.MutableState<ByteArray?>,
    impTeam: androidx.compose.runtime.MutableState<Int>,
    report: androidx.compose.runtime.MutableState<org.json.JSONObject?>,
) {
    val body = withContext(Dispatchers.IO) { runCatching { readBackupBytes(ctx, uri) } }
        .getOrElse {
            busy.value = false
            android.widget.Toast.makeText(
                ctx, it.message ?: "Nie mogę odczytać pliku",
                android.widget.Toast.LENGTH_LONG,
            ).show()
            // A read failure returns early, so impBody and report keep their previous values.
            return
        }
    impBody.value = body
    val r = withContext(Dispatchers.IO) {
        runCatching { importPlaces(ctx, body, impTeam.value, "dry_run=1") }
    }
    // Cleared before the result is handled, so success and failure both end the busy state.
    busy.value = false
    r.onSuccess { report.value = it }
        .onFailure {
            android.widget.Toast.makeText(ctx, "Nie udało się: ${it.message}",
                android.widget.Toast.LENGTH_LONG).show()
        }
}
