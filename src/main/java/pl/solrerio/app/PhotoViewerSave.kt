package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

private suspend fun savePhotoAndReport(context: Context, photo: Photo, saving: MutableState<Boolean>) {
    val result = runCatching { savePhotoToGallery(context, photo) }
    // The flag is cleared on both success and failure, before the toast. A null exception message
    // shows as "null".
    saving.value = false
    val message = result.fold(
        onSuccess = { "Zapisano w Galerii (Pictures/SolreRio)" },
        onFailure = { "Nie zapisano: ${it.message}" },
    )
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/**
 * Zdjęcie na cały ekran z podpisem: zapis w galerii telefonu, usunięcie (z potwierdzeniem, do
 * Kosza) i zamknięcie; [onEdit] – podpis i obiekt zdjęcia.
 */
@Composable
fun PhotoViewer(photo: Photo, caption: String, onDelete: suspend (Photo) -> Unit, onClose: () -> Unit, onEdit: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val bmp by produceState<Bitmap?>(null, photo) { value = loadBitmap(ctx, photo, true) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            bmp?.let { Image(it.asImageBitmap(), caption, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).padding(12.dp)) {
                if (caption.isNotBlank()) Text(caption, color = Color.White)
                Text(listOf(photo.place, photo.author, if (photo.takenAt > 0) "${fmtDate(photo.takenAt)} ${fmtTime(photo.takenAt)}" else "")
                    .filter { it.isNotBlank() }.joinToString(" · "), color = Color(0xFFBFC6D1), fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { saving.value = true; scope.launch { savePhotoAndReport(ctx, photo, saving) } },
                        enabled = !saving.value, content = galleryButtonText)
                    if (photo.mine) TextButton(onClick = { confirm = true }, content = deleteButtonText)
                    onEdit?.let { IconButton(onClick = it) { Icon(Icons.Filled.Edit, "Edytuj", tint = Color.White) } }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onClose, content = closeWhiteButtonText)
                }
            }
        }
    }
    if (confirm) AlertDialog(onDismissRequest = { confirm = false },
        title = deletePhotoQuestionText, text = deletePhotoInfoText,
        confirmButton = {
            TextButton(onClick = {
                confirm = false
                scope.launch {
                    runCatching { onDelete(photo) }.onFailure {
                        Toast.makeText(ctx, "Nie usunięto: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }, content = deleteDialogButtonText)
        },
        dismissButton = { TextButton(onClick = { confirm = false }, content = cancelDialogButtonText) })
}
