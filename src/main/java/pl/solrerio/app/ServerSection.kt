/*
 * Builds the administrator panel: server status, devices and the server log, then the
 * auto-classification rules. The three fetches run together in one IO block inside runCatching. If
 * any of them fails, all earlier values stay on screen and only the error text is set.
 * AutoRulesPanel keeps its own state and fetches the rules again whenever its status string
 * changes. ConfirmDialog is driven by the pending action that AdminAutoTab shares.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Panel „Serwer” ekranu Użytkownicy. */
@Composable
fun ServerAdmin() = ServerSection(rememberCoroutineScope(), LocalContext.current)

/** Stan serwera, urządzenia, dziennik i reguły auto-klasyfikacji zespołów (tylko administrator). */
@Composable
fun ServerSection(scope: CoroutineScope, ctx: Context) {
    var status by remember { mutableStateOf<JSONObject?>(null) }
    // A pair of the device list and the latest app code on the server. The code may be null.
    var clients by remember { mutableStateOf<Pair<List<SrvClient>, Int?>?>(null) }
    var logs by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // load returns the launched Job and is shared by the first-run effect and the refresh button.
    // Two overlapping loads both write state, and the one that finishes last wins.
    val load = {
        scope.launch {
            // The calls run in sequence inside one runCatching, so a failure in status or clients
            // skips the ones after it.
            withContext(Dispatchers.IO) { runCatching { Triple(SrvApi.status(ctx), SrvApi.clients(ctx), SrvApi.logs(ctx, 100)) } }
                .onSuccess { (s, c, l) -> status = s; clients = c; logs = l; error = null }
                .onFailure { error = it.message }
        }
    }
    // Keyed on Unit, so it runs once on entry. Later loads come only from the refresh button.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { load() }) { Text("Odśwież") }
        error?.let { Text("Nie udało się pobrać: $it", color = MaterialTheme.colorScheme.error) }
        SectionHeader("Stan serwera")
        // Prints every top-level key of the status object with its raw value. Nested objects and
        // arrays appear as their JSON text.
        status?.let { s -> s.keys().forEach { k -> Text("$k: ${s.opt(k)}", style = MaterialTheme.typography.bodySmall) } }
        SectionHeader("Urządzenia")
        // A latest code of null, or 0 and below, disables the outdated mark. For example, latest
        // 42 and appCode 40 appends " – nieaktualna".
        clients?.let { (list, latest) ->
            list.forEach { c ->
                // nieaktualna = starsza niż najnowsza wersja na serwerze
                Text("${c.name} · ${c.device} · ${c.appVersion} (${c.appCode})" +
                    (if (latest != null && latest > 0 && c.appCode < latest) " – nieaktualna" else "") +
                    (if (c.recording) " · nagrywa" else ""), style = MaterialTheme.typography.bodyMedium)
                // Blank timestamps are shown as a dash, so the line keeps the same shape for every
                // device.
                Text("ostatnio ${c.lastUsed.ifBlank { "–" }} · puls ${c.pulseAt.ifBlank { "–" }} · wysyłka ${c.lastUpload.ifBlank { "–" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        SectionHeader("Dziennik serwera")
        logs.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        AutoRulesPanel(ctx)
    }
}

/** Zakładka reguł auto-klasyfikacji; po każdej akcji (zmiana statusu) dane są pobierane od nowa. */
@Composable
private fun AutoRulesPanel(ctx: Context) {
    // status doubles as a refresh trigger: every new value written by AdminAutoTab re-runs the
    // fetch effect below.
    val status = remember { mutableStateOf("") }
    val selectedTeamId = remember { mutableStateOf<Int?>(null) }
    val pending = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var bundle by remember { mutableStateOf<AdminBundle?>(null) }
    LaunchedEffect(status.value) {
        // The value "…" does not start a fetch. A failed fetch leaves bundle as it was.
        if (status.value != "…") withContext(Dispatchers.IO) { runCatching { Remote.adminAutoRules(ctx) } }.onSuccess { bundle = it }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Nothing is shown until the first fetch succeeds. AdminAutoTab shares selectedTeamId,
        // status and pending with this panel.
        bundle?.let { AdminAutoTab(it, ctx, AdminAuth(), selectedTeamId, status, pending) }
        if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
    }
    // ConfirmDialog reads pending, a label paired with the action to run.
    ConfirmDialog(pending)
}
