/*
 * Shows the account privacy settings: a speed-hiding switch, GPS track retention chips, a ZIP
 * export download and an account deletion dialog. Settings load once from Remote.privacy into
 * state. Each switch or chip change goes through save, which updates state at once and sends the
 * change in the background. The composable-local mutex sends those requests one after another. The
 * delete button only sets confirmDelete, and DeleteAccountDialog passes its own state holders to
 * runDeleteAccount.
 */
package pl.solrerio.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Retention choices in display order, as days sent as trackDays; null is the "always" option. A
 * chip is selected only when the server value equals one of these, so any other stored value
 * leaves all chips unselected.
 */
private val TRACK_DAYS = listOf<Pair<Int?, String>>(
    null to "zawsze",
    1095 to "3 lata",
    365 to "1 rok",
    180 to "6 mies.",
    90 to "3 mies.",
)

/**
 * Ustawienia prywatności: ukrycie prędkości, czas przechowywania szczegółowego
 * śladu GPS, eksport danych (ZIP) i usunięcie konta. Każda zmiana zapisuje się od razu.
 */
@Composable
fun PrivacyContent(onAccountGone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds. If the load fails it stays null, so the settings
    // never appear and only the error text shows.
    var state by remember { mutableStateOf<Remote.Privacy?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Saves reach the server one at a time, in the order made, so an earlier one does not land last.
    val saving = remember { Mutex() }
    // Unit as the key runs the load once when this screen enters composition. A failure with no
    // message falls back to the exception's toString so the error text is never empty.
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { runCatching { Remote.privacy(ctx) } }
        r.onSuccess { state = it }
            .onFailure { error = it.message ?: it.toString() }
    }
    // Optimistic update: the UI changes at once and rolls back to the snapshot taken here if the
    // request fails and no later change has replaced it. When state is still null, copy yields
    // null and the rollback restores null.
    fun save(hide: Boolean, trackDays: Int?) {
        val current = state
        // Example: with hideSpeed false and trackDays 365, turning the switch on gives next with
        // hideSpeed true and trackDays 365, and the UI shows it before the request is sent.
        val next = current?.copy(hideSpeed = hide, trackDays = trackDays)
        state = next
        scope.launch {
            // The lock is held for the whole network call, so a second change waits until the
            // first request finishes. runCatching turns any failure into a Result, so the lock is
            // released and the failure is handled below.
            val r = saving.withLock { withContext(Dispatchers.IO) { runCatching { Remote.setPrivacy(ctx, hide, trackDays) } } }
            r.onFailure {
                // Rollback happens only if state still equals what this save set. Example: the
                // switch is toggled, then the 90 chip is tapped, and the first request fails.
                // state now holds trackDays 90, the comparison fails, and the newer choice is
                // kept.
                if (state == next) state = current
                Toast.makeText(ctx, "Nie zapisano: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        val privacy = state
        // The spinner shows only while loading. Once an error is set, the error text replaces it.
        if (privacy == null && error == null) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        SmoothExpand(visible = privacy != null, stiffness = DRAWER_STIFFNESS) {
            // privacy is checked again here because the content lambda needs it as non-null,
            // whatever SmoothExpand does with visible.
            if (privacy != null) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelInfo(
                        "Ukryj prędkości",
                        "Średnie, maksymalne, wykres i kolorowanie śladu znikają z aplikacji i strony.",
                        modifier = Modifier.weight(1f),
                    )
                    // Only the switch value changes; trackDays is passed on from the snapshot read
                    // during this composition.
                    Switch(checked = privacy.hideSpeed, onCheckedChange = { save(it, privacy.trackDays) })
                }
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelInfo(
                        "Szczegółowy ślad GPS przechowuj",
                        "Starszy ślad jest usuwany – zostaje początek i koniec. Kilometrówka (daty, skąd–dokąd, km) i statystyki dróg zostają." +
                            if (privacy.purged > 0) " Usunięte dotąd: ${privacy.purged}." else "",
                        modifier = Modifier.weight(1f),
                    )
                }
                // FlowRow wraps the chips onto more lines when they do not fit the width.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip keeps the current hideSpeed and sends only its own retention
                    // value.
                    TRACK_DAYS.forEach { (days, label) ->
                        FilterChip(
                            selected = privacy.trackDays == days,
                            onClick = { save(privacy.hideSpeed, days) },
                            label = { Text(label) },
                        )
                    }
                }
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = { downloadExport(ctx) },
                        modifier = Modifier.weight(1f),
                    ) { Text("Pobierz moje dane (ZIP)") }
                    InfoDot("Przejazdy (CSV i GPX), Lokalizacje, zadania i ślady off-road.")
                }
                BackupRow()
                TextButton(onClick = { confirmDelete = true }) {
                    Text("Usuń konto i dane", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    // The dialog sits outside the settings Column. It can only be opened from the delete button,
    // which appears only after the settings have loaded.
    if (confirmDelete) DeleteAccountDialog(onDismiss = { confirmDelete = false }, onAccountGone = onAccountGone)
}

@Composable
private fun DeleteAccountDialog(onDismiss: () -> Unit, onAccountGone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The account name is read once when the dialog opens and is the exact text the user has to
    // type.
    val userName = remember { Prefs(ctx).userName }
    // Each value is kept as a MutableState object as well as a delegated var, because
    // runDeleteAccount receives the objects and updates them from its coroutine.
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    AlertDialog(
        onDismissRequest = { if (!deleting) onDismiss() },
        properties = formDialog,
        title = { Text("Usuń konto i dane") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Z serwera znikną wszystkie przejazdy, kilometrówka, Lokalizacje, zadania i ślady. Tego nie da się cofnąć – jeśli chcesz zachować dane, najpierw pobierz ZIP.")
                Text("Wpisz nazwę konta: ${userName}", fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !deleting && typed.trim() == userName,
                onClick = {
                    deleting = true
                    scope.launch {
                        // Sends the trimmed input. The confirm button is enabled only when it
                        // equals userName. On success the account is signed out on the phone and
                        // the dialog is closed before onAccountGone runs. On failure the buttons
                        // are re-enabled and the message is shown.
                        runDeleteAccount(ctx, typedState, deletingState, onDismiss, onAccountGone, errorState)
                    }
                },
            ) {
                // The button stays disabled while deleting, so a second tap cannot start another
                // request.
                Text("Usuń na zawsze", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(enabled = !deleting, onClick = onDismiss) { Text("Anuluj") }
        },
    )
}

/** Eksport ZIP pobierany przez systemowy menedżer pobierania, z tokenem w nagłówku Authorization. */
private fun downloadExport(ctx: Context) {
    val prefs = Prefs(ctx)
    // The name holds today's date in ISO form, so exports made on different days get different
    // file names.
    val file = "northway-dane-${LocalDate.now()}.zip"
    // Building the request and enqueue can throw, for example when the destination or URL is
    // rejected. The user then sees the reason in a toast instead of a crash.
    try {
        // The export URL is the saved server address followed by the export path. The saved token
        // goes in as a bearer header, because the system download manager makes the request
        // without the app's own HTTP client.
        val req = DownloadManager.Request(Uri.parse("${prefs.serverUrl}/api/me/export"))
            .addRequestHeader("Authorization", "Bearer ${prefs.token}")
            .setTitle(file)
            .setDescription("Dane konta – Northway")
            .setMimeType("application/zip")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
        // enqueue only queues the download and returns an id, which is not kept here; progress and
        // completion are shown in the system notification set above.
        ctx.getSystemService(DownloadManager::class.java).enqueue(req)
        Toast.makeText(ctx, "Pobieranie do folderu Pobrane…", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // The toast shows the exception message, which can be null and then appears as "null".
        Toast.makeText(ctx, "Nie udało się: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
