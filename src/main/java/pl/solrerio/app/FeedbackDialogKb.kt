/*
 * Shows a modal form for sending a bug report, feature request or question, with up to five
 * attached photos and device diagnostics. The picker callback stores the chosen URIs in one state
 * list and prepared copies in another. It sets a ready flag to false so the send button stays
 * disabled until preparation ends. Sending runs in a coroutine: it gathers diagnostics, reads each
 * chosen photo's bytes on the IO dispatcher, uploads everything through Data.uploadFeedback, and
 * then either calls onSent or shows a short error toast.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * When screen is null, the area starts from Feedback.areaFor(null), and the uploaded screen name
 * falls back to the area string.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun FeedbackDialog(screen: Screen?, onDismiss: () -> Unit, onSent: () -> Unit) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Holds one of the keys bug, feature or question; the key is sent as-is and turned into a
    // Polish label only for display.
    var category by remember { mutableStateOf("bug") }
    var area     by remember { mutableStateOf(Feedback.areaFor(screen)) }
    // Despite its name, this flag opens and closes the category dropdown below.
    var areaPick by remember { mutableStateOf(false) }
    var subject  by remember { mutableStateOf("") }
    var message  by remember { mutableStateOf("") }
    val photos   = remember { mutableStateListOf<android.net.Uri>() }   // wybrane zdjęcia (URI)
    val prep     = remember { mutableStateListOf<android.net.Uri>() }   // przygotowane kopie zdjęć
    // Starts true so a report without photos can be sent at once; the picker sets it false until
    // preparation finishes.
    var ready    by remember { mutableStateOf(true) }
    // While true, the dialog cannot be dismissed and both buttons are disabled.
    var sending  by remember { mutableStateOf(false) }

    // Wybór od 0 do 5 zdjęć z pamięci (Photo Picker — bez uprawnień).
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(5)
    ) { uris ->
        scope.launch {
            val first5 = uris.take(5)
            // A new pick replaces the previous selection instead of adding to it, and prep is
            // emptied to match.
            photos.clear(); photos.addAll(first5)
            prep.clear()
            ready = false
            val prepared = withContext(Dispatchers.IO) {
                // Each photo gets at most 15 seconds, and a timeout or null result is dropped by
                // mapNotNull, so prep can be shorter than photos: three picked with one timing out
                // gives prep.size 2.
                first5.mapNotNull { uri -> withTimeoutOrNull(15_000) { prepareFeedbackPhoto(context, uri) } }
            }
            prep.addAll(prepared)
            ready = true
        }
    }

    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !sending && ready && subject.isNotBlank() && area.isNotBlank(),
                onClick = {
                    sending = true
                    scope.launch {
                        // Diagnostics are gathered before any photo is read, on the coroutine's
                        // current dispatcher.
                        val diag       = Data.diagnostics(context, screen)
                        val diagCxt    = Data.diagnosticsContext(context)
                        val diagDevice = Data.deviceFingerprint(context)
                        val files = withContext(Dispatchers.IO) {
                            // Bytes come from the original URIs in photos, not from prep. Each
                            // name uses the photo's list position, so if the second of three fails
                            // to open, the files are screenshot_1.jpg and screenshot_3.jpg. Every
                            // file is labelled image/jpeg.
                            photos.mapIndexedNotNull { i, uri ->
                                val bytes = runCatching {
                                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                }.getOrNull() ?: return@mapIndexedNotNull null
                                UploadFile("screenshot_${i + 1}.jpg", "image/jpeg", bytes)
                            }
                        }
                        // The message may be empty, since the button's enabled check requires only
                        // a subject and an area.
                        val result = Data.uploadFeedback(
                            subject = subject, message = message, category = category,
                            app = "kb-android", area = area, screen = screen?.name ?: area,
                            diagnosticsJson = diag, diagnosticsContextJson = diagCxt,
                            diagnosticsDeviceJson = diagDevice, files = files,
                        )
                        // Cleared on both outcomes so the form can be retried after the error
                        // toast.
                        sending = false
                        if (result is Env.Either.Right) { onSent() }
                        else Toast.makeText(context, "Nie udało się wysłać.", Toast.LENGTH_SHORT).show()
                    }
                },
            ) { Text("Wyślij", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(enabled = !sending, onClick = onDismiss) { Text("Anuluj") } },
        title = {
            Text(
                "Zgłoś błąd / pomysł", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tells the user whether diagnostics describe the current screen or the list of
                // screens.
                Text(
                    if (screen != null) "Dołączymy ekran: ${screen.title}" else "Dołączymy listę ekranów",
                    fontSize = 13.sp, color = KbSecondary,
                )

                SectionHeader("Kategoria")
                ExposedDropdownMenuBox(expanded = areaPick, onExpandedChange = { areaPick = it }) {
                    OutlinedTextField(
                        value = when (category) { "feature" -> "Nowa funkcja"; "question" -> "Pytanie"; else -> "Błąd" },
                        onValueChange = {}, readOnly = true,
                        label = { Text("Kategoria") },
                        trailingIcon = { Text("⌄", fontSize = 22.sp, color = KbSecondary, modifier = Modifier.semantics { invisibleToUser() }) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    )
                    ExposedDropdownMenu(expanded = areaPick, onDismissRequest = { areaPick = false }) {
                        // Each item stores its key and closes the menu.
                        DropdownMenuItem(text = { Text("Błąd") }, onClick = { category = "bug"; areaPick = false }, modifier = Modifier.semantics { role = Role.Button })
                        DropdownMenuItem(text = { Text("Nowa funkcja") }, onClick = { category = "feature"; areaPick = false }, modifier = Modifier.semantics { role = Role.Button })
                        DropdownMenuItem(text = { Text("Pytanie") }, onClick = { category = "question"; areaPick = false }, modifier = Modifier.semantics { role = Role.Button })
                    }
                }
                KbTextField(value = subject, onValueChange = { subject = it }, label = "Tytuł", singleLine = true)
                KbTextField(value = message, onValueChange = { message = it }, label = "Opis — co się stało, co chcesz zmienić?", singleLine = false, minLines = 4)
                // filled reports how many prepared copies exist, while the thumbnails and the
                // later upload both use photos.
                PhotoComposer(
                    photos = photos,
                    filled = prep.size,
                    ready = ready,
                    loading = !ready,
                    max = 5,
                    onAttach = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onRemove = { i -> if (i in photos.indices) photos.removeAt(i); if (i in prep.indices) prep.removeAt(i) },
                    onClear = { photos.clear(); prep.clear() },
                )
            }
        },
            properties = formDialog,
    )
}
