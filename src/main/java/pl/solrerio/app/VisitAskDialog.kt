/*
 * Asks for the purpose of a visit to req's place on req's day. It offers Purposes.top(ctx, 6) as
 * chips next to a free-text field. Save is enabled only for non-blank text; it stores the trimmed
 * purpose through VisitStore and then calls onDone. Dismissing the dialog or tapping Cancel calls
 * onDone without saving anything.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Okno „Cel wizyty": podpowiedzi z Purposes albo własny wpis; zapis idzie przez VisitStore. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VisitAskDialog(req: VisitReq, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The remember has no key, so if a different req is shown in the same slot, the text typed so
    // far is kept.
    var purpose by remember { mutableStateOf("") }
    // The suggestions are read once when the dialog enters composition and are not refreshed while
    // it stays open.
    val hints = remember { Purposes.top(ctx, 6) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Cel wizyty") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The place may be an empty string when the intent had no visit_place extra.
                Text("${req.place} · ${req.day}", style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip replaces the whole text rather than appending to it.
                    hints.forEach { h -> SuggestionChip(onClick = { purpose = h }, label = { Text(h) }) }
                }
                // The length is not capped, and the text is trimmed only when it is saved.
                OutlinedTextField(purpose, { purpose = it }, Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { VisitStore.save(ctx, req, purpose.trim()); onDone() }, enabled = purpose.isNotBlank()) { Text("Zapisz") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Anuluj") } },
        properties = formDialog,
    )
}
