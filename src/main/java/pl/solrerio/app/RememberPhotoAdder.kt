package pl.solrerio.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Przetwarza zdjęcie z URI i kolejkuje pod [target]. */
private suspend fun addPhotoFromUri(context: Context, uri: Uri, target: PhotoTarget): Result<Unit> =
    runCatching { PhotoQueue.add(context, prepareJpeg(context, uri), target) }

/**
 * Dodawanie zdjęć do [target]: aparat telefonu albo galeria. Zdjęcie idzie do kolejki offline
 * (PhotoQueue), potem [onAdded]; błąd – komunikat.
 */
@Composable
fun rememberPhotoAdder(target: PhotoTarget, onAdded: () -> Unit): PhotoAdder {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var shot by remember { mutableStateOf<File?>(null) }
    fun add(uri: Uri, temp: File?) {
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { addPhotoFromUri(context, uri, target) }
            temp?.delete()
            busy = false
            r.onSuccess { onAdded() }
                .onFailure { Toast.makeText(context, "Nie dodano zdjęcia: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot
        if (ok && f != null) add(Uri.fromFile(f), f)
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { add(it, null) } }
    return PhotoAdder(busy,
        camera = {
            val f = File(File(context.cacheDir, "doc").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
            shot = f
            camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", f))
        },
        gallery = { gallery.launch("image/*") })
}
