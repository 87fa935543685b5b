package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * matches() needs the whole string to fit, so "AB12CD" passes and "AB12C" (five characters) fails.
 */
private val CODE_RE = Regex("[A-Z0-9]{6,32}")

/** Wyciąga zaproszenie z linku nomtra://, linku http(s):// (fragment #kod albo ?code=) albo samego kodu. */
fun parseInvite(text: String, fallbackServer: String): Invite? {
    val s = text.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("nomtra://", ignoreCase = true)) {
        val u = Uri.parse(s)
        // Trailing slashes are dropped from the server. If either parameter is missing or blank,
        // the whole link returns null rather than a partial Invite.
        val server = u.getQueryParameter("server")?.trim()?.trimEnd('/')
        val code = u.getQueryParameter("code")?.trim()
        return if (!server.isNullOrBlank() && !code.isNullOrBlank()) Invite(server, code) else null
    }
    if (s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true)) {
        val u = Uri.parse(s)
        val frag = u.fragment ?: u.getQueryParameter("code")   // kod w #fragmencie albo ?code=
        if (!frag.isNullOrBlank() && !u.host.isNullOrBlank()) {
            val port = if (u.port > 0) ":${u.port}" else ""
            return Invite("${u.scheme}://${u.host}$port", frag.trim())
        }
        return null
    }
    // The text is uppercased and its spaces removed before matching, so "ab 12 cd" becomes
    // "AB12CD". The stored server is used, or a fixed default when it is blank.
    val code = s.uppercase().replace(" ", "")
    if (code.matches(CODE_RE)) return Invite(fallbackServer.ifBlank { "https://app-server.example" }.trimEnd('/'), code)
    return null
}

/** Uruchamia systemowy skaner QR (ML Kit). */
fun scanQr(ctx: Context, onResult: (String) -> Unit) {
    val opts = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    // A successful scan with a null raw value is ignored. A failure shows a toast and never calls
    // onResult.
    GmsBarcodeScanning.getClient(ctx, opts).startScan()
        .addOnSuccessListener { bc -> bc.rawValue?.let(onResult) }
        .addOnFailureListener { Toast.makeText(ctx, "Skaner niedostępny: ${it.message}", Toast.LENGTH_LONG).show() }
}

/** Generuje bitmapę QR z tekstu (offline, ZXing). */
fun qrBitmap(text: String, size: Int = 720): Bitmap {
    // MARGIN 2 asks for a quiet zone two modules wide around a size×size matrix.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
    val px = IntArray(size * size)
    // The pixel array is row-major (y*size+x), while the BitMatrix is indexed [x, y]. Set bits
    // become black.
    for (y in 0 until size) for (x in 0 until size) px[y * size + x] = if (m[x, y]) Color.BLACK else Color.WHITE
    return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
}

/** Dołączanie telefonu do konta zaproszeniem. */
@Composable
fun JoinDialog(invite: Invite?, onDismiss: () -> Unit, onJoined: (String) -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    val scope = rememberCoroutineScope()

    // A given invite pre-fills the input as "server/join#code". For an http(s) server, parseInvite
    // reads this back through its fragment branch.
    val input = remember { mutableStateOf(invite?.let { "${it.server}/join#${it.code}" } ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Because parsing happens on each recomposition, the confirm button and the warning follow
    // every keystroke.
    val parsed = parseInvite(input.value, prefs.serverUrl)
    val alreadyLinked = !prefs.token.isNullOrBlank()

    fun doJoin() {
        // Without a valid parse nothing happens. busy disables the input, scan and cancel controls
        // while the request runs.
        val inv = parsed ?: return
        busy.value = true; error.value = null
        // runCatching turns a failed join into res. A failed refreshMe is swallowed by the inner
        // runCatching, so it cannot fail the join.
        scope.launch {
            // Po dołączeniu od razu dane konta (zespoły), nie dopiero po powrocie do aplikacji.
            val res = withContext(Dispatchers.IO) { kotlin.runCatching { Remote.join(ctx, inv).also { runCatching { Remote.refreshMe(ctx) } } } }
            // busy is cleared before either branch runs, so the dialog is usable again after a
            // failure.
            busy.value = false
            res.onSuccess { name ->
                EventLog.add(ctx, "$name (${inv.server})")
                Toast.makeText(ctx, "Połączono z kontem: $name", Toast.LENGTH_LONG).show()
                Upload.enqueue(ctx)
                TeamEvents.schedule(ctx)
                Pulse.schedule(ctx)
                UiState.linkTick++
                onJoined(name)
            }.onFailure { error.value = it.message ?: it.javaClass.simpleName }
        }
    }

    // Outside taps are ignored while busy, matching the disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = ComposableSingletonsJoin.joinFromInviteText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("", style = MaterialTheme.typography.bodyMedium)
                // Scanned text replaces the input and is parsed like typed text.
                OutlinedButton(onClick = { scanQr(ctx) { input.value = it } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = ComposableSingletonsJoin.scanQrButtonText)
                OutlinedTextField(value = input.value, onValueChange = { input.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = ComposableSingletonsJoin.inviteLinkLabel, singleLine = true)
                if (invite != null) {
                    // When an invite was passed in, its server and code are shown instead of the
                    // not-an-invite warning.
                    Text("Serwer: ${invite.server}${invite.code}", style = MaterialTheme.typography.bodySmall)
                } else if (input.value.isNotBlank() && parsed == null) {
                    Text("To nie wygląda na zaproszenie.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (alreadyLinked) {
                    // The stored userName is appended only when it is not blank.
                    Text("Telefon jest już połączony z kontem${prefs.userName.takeIf { it.isNotBlank() }?.let { "$it" } ?: ""}",
                        color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = { doJoin() }, enabled = parsed != null && !busy.value) { Text(if (busy.value) "" else "") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value, content = ComposableSingletonsJoin.cancelButtonText) },
        properties = formDialog,
    )
}
