/*
 * Lists import groups fetched from Remote and lets the user delete a whole group after
 * confirmation. The fetch runs on the IO dispatcher whenever `refresh` or the local `reload`
 * counter changes. `deleting` holds the group whose confirmation dialog is open. A confirmed
 * delete runs on IO, reports through a toast and bumps `reload`, which makes the fetch run again.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Zaimportowane grupy przejazdów (plik albo oś czasu) z usuwaniem całej grupy; [refresh] – po każdym imporcie. */
@Composable
fun ImportedList(refresh: String?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<ImportGroup>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var deleting by remember { mutableStateOf<ImportGroup?>(null) }
    // On failure the previous `groups` stay on screen, and only the error text above them changes.
    LaunchedEffect(refresh, reload) {
        withContext(Dispatchers.IO) { runCatching { Remote.imports(ctx) } }
            .onSuccess { groups = it; error = null }
            .onFailure { error = it.message }
    }
    // Only the "file" kind shows its own name; every other kind is titled by `sourceName`.
    fun title(g: ImportGroup) = if (g.kind == "file") g.name else sourceName(g.kind)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        groups.forEach { g ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title(g), fontWeight = FontWeight.SemiBold)
                    // The date range is appended only when both ends are present. The distance
                    // gets one decimal, so 12.34 shows as 12.3 km.
                    Text(
                        "${plTrips(g.count)} · ${"%.1f km".format(PL, g.km)}" +
                            (if (g.first != null && g.last != null) " · ${fmtDate(g.first)} – ${fmtDate(g.last)}" else ""),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Tapping only marks the group; nothing is deleted until the dialog is confirmed.
                TextButton(onClick = { deleting = g }, content = ComposableSingletonsImportedList.deleteIconLabel)
            }
        }
    }
    deleting?.let { g ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text("${title(g)}: ${plTrips(g.count)}") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        // The delete result is passed to `plTrips` for the success toast.
                        withContext(Dispatchers.IO) { runCatching { Remote.deleteImport(ctx, g) } }
                            .onSuccess { Toast.makeText(ctx, "Usunięto: ${plTrips(it)}", Toast.LENGTH_SHORT).show() }
                            .onFailure { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
                        // Runs after both success and failure, so the list is fetched again either
                        // way.
                        reload++
                    }
                }, content = ComposableSingletonsImportedList.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = ComposableSingletonsImportedList.cancelLabel) },
        )
    }
}
