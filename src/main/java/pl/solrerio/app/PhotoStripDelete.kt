package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Usuwa zdjęcie i zwiększa [reload], by pasek się przeładował. */
private suspend fun deleteFromStrip(
    context: Context,
    target: PhotoTarget,
    photo: Photo,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    // Kopia z kolejki, którą PhotoSyncWorker już wysłał: usuwa się ta na serwerze (do Kosza).
    val sent = if (photo.id != 0 || PhotoQueue.all(context).any { it.first == photo.clientId }) null
        else withContext(Dispatchers.IO) { Remote.photos(context, target) }.firstOrNull { it.clientId == photo.clientId }
    deletePhoto(context, sent ?: photo)
    // The counter changes only after deletion succeeds, forcing the strip to reload.
    reload.intValue += 1
    onChanged()
}

/**
 * Pasek zdjęć zadania albo miejsca: wysłane (z serwera) i czekające w kolejce, dodawanie z aparatu
 * i z galerii. Dotknięcie otwiera zdjęcie, przytrzymanie – usunięcie; [onChanged] po każdej zmianie.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoStrip(target: PhotoTarget, onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    // Lista z serwera wczytywana też po każdym wysłaniu zdjęcia z kolejki.
    val server = rememberPhotosServer(target, reload.intValue + UiState.photoTick)
    // Kolejka czytana na nowo przy każdym wczytaniu listy z serwera (wysłane są już w niej).
    val pending = remember(target, reload.intValue, server) { PhotoQueue.pending(context, target) }
    val photos = pending + server
    var open by remember { mutableStateOf<Photo?>(null) }
    var removing by remember { mutableStateOf<Photo?>(null) }
    val adder = rememberPhotoAdder(target) { reload.intValue += 1; onChanged() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (photos.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(photos.size) { i ->
                val p = photos[i]
                PhotoThumb(p, Modifier.size(72.dp).combinedClickable(onClick = { open = p }, onLongClick = { removing = p }))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = adder.camera, enabled = !adder.busy) { takePhotoText() }
            TextButton(onClick = adder.gallery, enabled = !adder.busy) { fromGalleryText() }
            if (adder.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
    open?.let { PhotoBrowser(it, onDeleted = { reload.intValue += 1; onChanged() }, onClose = { open = null }) }
    removing?.let { p ->
        AlertDialog(onDismissRequest = { removing = null },
            title = deletePhotoQuestionText, text = deletePhotoInfoText,
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch {
                        runCatching { deleteFromStrip(context, target, p, onChanged, reload) }.onFailure {
                            Toast.makeText(context, "Nie usunięto: ${it.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }, content = deleteDialogButtonText)
            },
            dismissButton = { TextButton(onClick = { removing = null }, content = cancelDialogButtonText) })
    }
}
