/*
 * Lets the user pick several documents and imports them in the background through TrackImport.run,
 * whose returned text becomes the on-screen result. The busy and result states link the picker
 * callback to the UI. The callback sets busy and clears result, then starts a coroutine that runs
 * the import on the IO dispatcher. When it finishes, the coroutine stores the message and clears
 * busy, which re-enables the button.
 */
package pl.solrerio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Import śladów (.gpx/.kml/.kmz) i historii osi czasu Google. */
@Composable
fun ImportContent() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the button while an import runs, so a second selection cannot start during one.
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // Import działa w tle (IO); przycisk jest zablokowany do czasu zakończenia.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Clearing result here hides the previous summary and hands ImportedList null until the
        // new import ends.
        busy = true; result = null
        scope.launch {
            val msg = withContext(Dispatchers.IO) { TrackImport.run(ctx, uris) }
            // These updates happen only after withContext returns, so busy stays true for the
            // whole import.
            result = msg; busy = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Ślady z innych aplikacji (OsmAnd, Locus, nawigacja, Google Earth): .gpx, .kml, .kmz – " +
             "dzielone na przejazdy po przerwie dłuższej niż 15 min. " +
             "Oś czasu Google: plik Timeline.json z telefonu (Ustawienia → Lokalizacja → " +
             "Usługi lokalizacyjne → Oś czasu → Eksportuj dane osi czasu). " +
             "Duble i przejazdy, które już są nagrane, są pomijane.",
             color = MaterialTheme.colorScheme.onSurfaceVariant,
             style = MaterialTheme.typography.bodySmall)
        // Accepts any MIME type, so the picker does not restrict which files can be selected.
        FilledTonalButton(onClick = { picker.launch(arrayOf("*/*")) },
                          modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "Importuję…" else "📥 Wybierz pliki do importu")
        }
        result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        HorizontalDivider()
        // Each change of result recomposes ImportedList with the new value.
        ImportedList(result)
    }
}
