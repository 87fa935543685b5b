package pl.solrerio.app

import android.content.Context
import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Liczba dzisiejszych zdjęć miejsca oraz miniatury (192×192) pierwszych 12 z nich;
// miniatury, których nie da się wczytać, są pomijane.
internal suspend fun loadDocThumbnails(ctx: Context, placeName: String): Pair<Int, List<ImageBitmap>> {
    val today = LocalDate.now()
    // The date is taken in the device's default time zone, so "today" runs from local midnight to
    // local midnight.
    val todays = docFiles(ctx, placeName).filter {
        Instant.ofEpochMilli(it.takenAt).atZone(ZoneId.systemDefault())
            .toLocalDate() == today
    }
    val bmps = todays.take(12).mapNotNull { f ->
        runCatching {
            ctx.contentResolver.loadThumbnail(f.uri, Size(192, 192), null).asImageBitmap()
        }.getOrNull()
    }
    // The count covers every file taken today, so it can exceed the number of thumbnails returned.
    return todays.size to bmps
}
