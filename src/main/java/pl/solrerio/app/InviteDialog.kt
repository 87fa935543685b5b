/*
 * Shows a Compose dialog for one invite, with its name, its code and a QR image of its URL, plus a
 * send button that opens the system share chooser with a ready-made message. The caller controls
 * whether the dialog is shown, and sending leaves it open. The message builds the install link by
 * cutting the URL before "/join" and appending "/app", so "base/join/x" becomes "base/app". A URL
 * without "/join" keeps all of its text before "/app".
 */
package pl.solrerio.app

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.text.substringBefore

@Composable
internal fun InviteDialog(info: InviteInfo, onDismiss: () -> Unit) {
    // Read here because a CompositionLocal cannot be read inside the non-composable onClick lambda
    // that starts the chooser.
    val ctx = LocalContext.current
    // The QR code is regenerated only when the invite URL changes.
    val bmp: ImageBitmap = remember(info.url) { qrBitmap(info.url).asImageBitmap() }
    // A back press, an outside tap and the close button all call onDismiss. The dialog never hides
    // itself, so the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Zaproszenie: ${info.name}") },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Kod: ${info.code}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The one-use, seven-day notice is fixed text and is not read from the invite.
                Text("Działa jednorazowo, wygasa za 7 dni", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(10.dp))
                // The white box keeps the QR dark on light in any theme. Padding of 10 dp on each
                // side of the 200 dp image fills the 220 dp box exactly.
                Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.size(220.dp)) {
                    Image(bitmap = bmp, contentDescription = "QR zaproszenia",
                        modifier = Modifier.padding(10.dp).size(200.dp))
                }
                Spacer(Modifier.height(8.dp))
                Text("Nowy kierowca skanuje kod kamerą i otwiera zaproszenie — nick i hasło nada sobie sam. Brak dostępu bez zaproszenia.",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val msg = "Zaproszenie do SolreRio Suite (rejestr przejazdów i kilometrówka).\n\n" +
                    "1. Zainstaluj aplikację: ${info.url.substringBefore("/join")}/app\n" +
                    "2. Otwórz zaproszenie: ${info.url}\n\n" +
                    "Kod: ${info.code} (jednorazowy, ważny 7 dni)"
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg),
                    "Wyślij zaproszenie"))
            }) { Text("Wyślij") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
    )
}
