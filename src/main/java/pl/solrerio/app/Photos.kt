package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Zdjęcia na serwerze: /api/photos (miejsca, zadania, notatki) i /api/team-docs (dokumentacja
// zespołu, Photo.doc). Pozycja z kolejki offline (id 0) ma plik lokalny.

/** Zdjęcie z JSON-a listy serwera; [place] – nazwa obiektu, gdy lista jest dla jednego obiektu. */
fun docPhotoFromJson(o: JSONObject, place: String): Photo = Photo(
    id = o.getInt("id"),
    clientId = o.optString("client_id"),
    takenAt = runCatching { parseTime(o.str("taken_at")) }.getOrNull() ?: 0L,
    author = o.optString("author"),
    mine = o.optBoolean("mine", true),
    doc = o.optBoolean("doc"),
    place = o.str("place") ?: place,
)

/** Zdjęcia celu (miejsce albo zadanie) z serwera: GET /api/photos?place_id=…|marker=…. */
fun Remote.photos(ctx: Context, target: PhotoTarget): List<Photo> {
    val (code, body) = Api.request(Prefs(ctx), "GET", "/api/photos?" + target.query, null)
    if (code != 200) throw IOException("HTTP $code")
    val arr = JSONArray(body)
    return (0 until arr.length()).map { docPhotoFromJson(arr.getJSONObject(it), "") }
}

/** Bajty JPEG zdjęcia: plik z kolejki albo pobrane z serwera. */
internal fun photoBytes(ctx: Context, photo: Photo): ByteArray {
    photo.localFile?.let { return it.readBytes() }
    val (code, body) = Api.raw(Prefs(ctx), "GET", (if (photo.doc) "/api/team-docs/" else "/api/photos/") + photo.id)
    if (code != 200) throw IOException("HTTP $code")
    return body
}

/** Bitmapa zdjęcia: pełna (do 2048 px) przy [full], inaczej miniatura (do 480 px); null przy błędzie. */
suspend fun loadBitmap(ctx: Context, photo: Photo, full: Boolean): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = photoBytes(ctx, photo)
        val max = if (full) 2048 else 480
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var sample = 1
        while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= max) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}

/** Usuwa zdjęcie: z kolejki (jeszcze niewysłane) albo na serwerze (do Kosza). Błąd – wyjątek. */
suspend fun deletePhoto(ctx: Context, photo: Photo) = withContext(Dispatchers.IO) {
    if (photo.id == 0) { PhotoQueue.remove(ctx, photo.clientId); return@withContext }
    val (code, body) = Api.request(Prefs(ctx), "DELETE", "/api/photos/${photo.id}", null)
    if (code !in 200..299) throw IOException(runCatching { JSONObject(body).optString("error") }.getOrNull()?.ifBlank { null } ?: "HTTP $code")
}

/** Miniatura zdjęcia (przycięta do kształtu [modifier]); do czasu wczytania – samo tło. */
@Composable
fun PhotoThumb(photo: Photo, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val bmp by produceState<Bitmap?>(null, photo) { loadPhotoBitmap(ctx, photo) }
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        bmp?.let { Image(it.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}
