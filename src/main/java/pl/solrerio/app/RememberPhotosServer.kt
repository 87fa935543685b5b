package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pobiera listę zdjęć dla [target] z serwera; przy błędzie zwraca pustą listę. */
private suspend fun loadServerPhotos(context: Context, target: PhotoTarget): List<Photo> =
    runCatching { Remote.photos(context, target) }.getOrElse { emptyList() }

/** Zdjęcia [target] z serwera, wczytywane od nowa przy zmianie [reload]. */
@Composable
fun rememberPhotosServer(target: PhotoTarget, reload: Int): List<Photo> {
    val context = LocalContext.current
    val photos by produceState(emptyList<Photo>(), target, reload) {
        value = withContext(Dispatchers.IO) { loadServerPhotos(context, target) }
    }
    return photos
}
