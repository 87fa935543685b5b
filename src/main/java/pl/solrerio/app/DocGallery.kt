package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Galeria telefonu: zdjęcia dokumentacji w Zdjęcia/<folder>/<obiekt>/<dzień>, zapisane zdjęcia
// z serwera w Zdjęcia/SolreRio.

/** Dzień w nazwie folderu. */
val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private val FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

/** Nazwa obiektu jako folder: bez znaków niedozwolonych w nazwach plików. */
fun folderName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "").trim()

private fun pictures(): File = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)

private fun placeDir(ctx: Context, placeName: String) = File(pictures(), "${DocSettings.folder(ctx)}/${folderName(placeName)}")

// Plik w galerii: zapis, czas zdjęcia jako data pliku i zgłoszenie do indeksu mediów.
private fun writeToGallery(ctx: Context, dir: File, name: String, takenAt: Long, write: (FileOutputStream) -> Unit): File {
    dir.mkdirs()
    var f = File(dir, "$name.jpg")
    var n = 1
    while (f.exists()) f = File(dir, "${name}_${n++}.jpg")
    FileOutputStream(f).use(write)
    f.setLastModified(takenAt)
    MediaScannerConnection.scanFile(ctx, arrayOf(f.path), arrayOf("image/jpeg"), null)
    return f
}

/**
 * Zapisuje oznakowane zdjęcie w galerii (folder obiektu, podfolder dnia zdjęcia); przy [inTeam]
 * kolejkuje je też jako dokument zespołu z notatką [meta]. Zwraca adres pliku.
 */
internal fun saveToGallery(ctx: Context, bm: Bitmap, place: DocPlace, sh: DocShot, meta: String, inTeam: Boolean): String {
    val at = Instant.ofEpochMilli(sh.takenAt).atZone(ZoneId.systemDefault())
    val f = writeToGallery(ctx, File(placeDir(ctx, place.name), at.format(DAY)), "IMG_" + at.format(FILE_TIME), sh.takenAt) {
        bm.compress(Bitmap.CompressFormat.JPEG, 92, it)
    }
    if (inTeam) {
        val tmp = File(ctx.cacheDir, "team-doc.jpg").apply { writeBytes(uploadJpeg(bm)) }
        TeamDocQueue.add(ctx, tmp, place.id, sh.takenAt, meta, sh.lat to sh.lon)
        tmp.delete()
    }
    return Uri.fromFile(f).toString()
}

/** Zdjęcia dokumentacji obiektu w galerii telefonu, najnowsze pierwsze. */
fun docFiles(ctx: Context, placeName: String): List<DocFile> =
    placeDir(ctx, placeName).listFiles { d -> d.isDirectory }.orEmpty().flatMap { day ->
        day.listFiles { f -> f.name.endsWith(".jpg") }.orEmpty().map {
            DocFile(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", it), day.name, it.lastModified())
        }
    }.sortedByDescending { it.takenAt }

/** Zdjęcie z serwera (albo z kolejki) zapisane w galerii, w Zdjęcia/SolreRio. */
suspend fun savePhotoToGallery(ctx: Context, photo: Photo) = withContext(Dispatchers.IO) {
    val bytes = photoBytes(ctx, photo)
    writeToGallery(ctx, File(pictures(), "SolreRio"), photo.clientId.ifBlank { "photo_${photo.id}" }, photo.takenAt) {
        it.write(bytes)
    }
    Unit
}
