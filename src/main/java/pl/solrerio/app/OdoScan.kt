/*
 * Reads a mileage from a photo of an odometer. OdoScanButton creates a cache file and passes its
 * FileProvider Uri to the TakePicture launcher. When the photo is taken, it runs OdoScan.read on
 * the IO dispatcher. read scales the photo with thumbFor, runs ML Kit Latin text recognition, and
 * passes each line's text and box height to candidates. The candidates come back tallest line
 * first. The dialog fills in the first one and lets the user tap another or type digits, and
 * onPick receives a value only on confirm.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Skan przebiegu ze zdjęcia licznika.
 *
 * NIE zgadujemy — pokazujemy co wykryliśmy albo czytelny komunikat, a użytkownik
 * zatwierdza (edytowalne pole).
 */
@Composable
fun OdoScanButton(label: String = "Zeskanuj licznik", modifier: Modifier = Modifier, onPick: (Double) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in state across the camera round-trip because the TakePicture callback reports only a
    // boolean, not the Uri.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var busy by remember { mutableStateOf(false) }
    // null = brak, inaczej: ekran wyniku (Lista odczytanych liczb, edytowalne pole).
    var found by remember { mutableStateOf<List<Long>?>(null) }
    var manual by remember { mutableStateOf("") }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = photoUri
        if (ok && u != null) {
            busy = true
            scope.launch {
                // runCatching sits inside withContext, so any exception thrown by read comes back
                // as a Result instead of cancelling the coroutine.
                val r = withContext(Dispatchers.IO) { runCatching { OdoScan.read(ctx, u) } }
                busy = false
                r.onSuccess {
                    found = it
                    // With an empty list the field stays empty, so the confirm button starts
                    // disabled.
                    manual = it.firstOrNull()?.toString().orEmpty() // najbardziej prawdopodobna
                }.onFailure { Toast.makeText(ctx, "Nie udało się odczytać: ${it.message}", Toast.LENGTH_LONG).show() }
                // Runs after both success and failure, so the photo file does not stay in the
                // cache after reading.
                runCatching { ctx.contentResolver.delete(u, null, null) } // zdjęcie licznika nie zalega w cache
            }
        }
    }
    fun openCamera() {
        val dir = File(ctx.cacheDir, "odo").apply { mkdirs() }
        val f = File(dir, "odo_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".files". getUriForFile needs a FileProvider with
        // that authority whose paths cover cacheDir/odo.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        // Set before launching so the result callback can find the file the camera wrote to.
        photoUri = uri
        // launch throws when no activity can take a picture. That failure is shown as a toast
        // instead of crashing.
        runCatching { camera.launch(uri) }.onFailure {
            Toast.makeText(ctx, "Brak aparatu: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    OutlinedButton(onClick = ::openCamera, modifier = modifier, enabled = !busy) {
        Ic(R.drawable.ic_camera, 18.dp)
        Spacer(Modifier.width(6.dp))
        Text(if (busy) "Czytam…" else label)
    }

    // The dialog exists only while found is non-null, and every way of closing it sets found back
    // to null.
    found?.let { candidates ->
        AlertDialog(
            onDismissRequest = { found = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        manual.toLongOrNull()?.let { onPick(it.toDouble()) }
                        found = null
                    },
                    enabled = manual.toLongOrNull() != null,
                ) { Text("Wpisz") }
            },
            dismissButton = {
                TextButton(onClick = { found = null }) { Text("Anuluj") }
            },
            title = { Text("Przebieg z licznika") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (candidates.isEmpty()) {
                        Text(
                            "Nie znalazłem na zdjęciu liczby, która wygląda na przebieg. Wpisz ją ręcznie albo zrób zdjęcie jeszcze raz – bliżej i prosto na licznik.",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Text(
                            "Dotknij właściwej liczby albo popraw ją niżej.",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Tapping a candidate only fills the text field. The value reaches onPick
                        // only through the confirm button.
                        candidates.forEach { candidate ->
                            OutlinedButton(
                                onClick = { manual = candidate.toString() },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("$candidate km") }
                        }
                    }
                    // Only digits are kept, up to 7, matching the limit in candidates, so
                    // toLongOrNull cannot overflow. For example, typing "12 345a" leaves "12345".
                    OutlinedTextField(
                        value = manual,
                        onValueChange = { manual = it.filter(Char::isDigit).take(7) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Przebieg (km)") },
                        singleLine = true,
                    )
                }
            },
            properties = formDialog,
        )
    }
}

/**
 * Odczyt przebiegu ze zdjęcia licznika: rozpoznawanie tekstu (ML Kit) i wybór liczb, które mogą
 * być przebiegiem. Wołane poza wątkiem głównym.
 */
object OdoScan {
    /** Kandydaci od najbardziej prawdopodobnego (najwyższe cyfry na zdjęciu); pusta lista = nic nie pasuje. */
    fun read(ctx: Context, uri: Uri): List<Long> {
        // Zdjęcie obrócone wg EXIF i zmniejszone (thumbFor), rozpoznawanie na bitmapie.
        val image = thumbFor(ctx, uri, 2048)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Tasks.await blocks and must not run on the main thread. The finally block closes the
        // recognizer even when recognition throws.
        val text = try { Tasks.await(recognizer.process(image, 0)) } finally { recognizer.close() }
        // Lines without a bounding box get height 0, so they sort after every line that has one.
        return candidates(text.textBlocks.flatMap { it.lines }.map { it.text to (it.boundingBox?.height() ?: 0) })
    }

    /**
     * Liczby całkowite do 7 cyfr z linii (tekst, wysokość), od najwyższej linii, bez powtórzeń.
     * Grupy po 3 cyfry po spacji to jedna liczba (123 456); liczby z kropką, przecinkiem albo
     * dwukropkiem (licznik dzienny 123.4, godzina 12:30) odpadają.
     */
    internal fun candidates(lines: List<Pair<String, Int>>): List<Long> =
        lines.sortedByDescending { it.second }.flatMap { (t, _) ->
            Regex("""\d+(?:[ .,:]\d+)*""").findAll(t).map { it.value }.filter { v -> v.none { it in ".,:" } }
                .flatMap { v ->
                    val groups = v.split(' ')
                    // A run with trailing groups of exactly three digits becomes one number: "123
                    // 456" becomes 123456, but "12 34" gives 12 and 34 separately. Runs containing
                    // '.', ',' or ':' such as "123.4" were already dropped whole. After the length
                    // filter, "1 234 567 890" (10 digits) is discarded, and distinct keeps each
                    // value's first occurrence, so the tallest line's order wins.
                    if (groups.size > 1 && groups.drop(1).all { it.length == 3 }) listOf(groups.joinToString("")) else groups
                }.toList()
        }.filter { it.length <= 7 }.map { it.toLong() }.distinct()
}
