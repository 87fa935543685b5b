package pl.solrerio.app

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fixes older than 60 s are skipped in favour of docLocation.
 */
private suspend fun bestOrDocLocation(ctx: Context): Location? =
    RecentFixes.best(60_000L)?.first ?: docLocation(ctx)

/** Ustawia świeżo zrobioną fotkę jako pending shot. */
private suspend fun addCameraShot(place: DocPlace, f: File, ctx: Context, here: MutableState<Location?>,
                                  shots: MutableState<List<DocShot>>) {
    // współrzędne: najpierw świeży fix (do 60 s), potem docLocation, na końcu ostatnia znana pozycja
    val fix = withContext(Dispatchers.IO) { bestOrDocLocation(ctx) }
    val (lat, lon, inGeofence) = documentationFlowCoordsFor(place, fix ?: here.value)
    // lastModified returns 0 when the time is unknown, so the capture time falls back to now.
    val d = f.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
    val addr = docAddress(ctx, lat, lon)
    // Replaces any pending shot rather than appending to it.
    shots.value = listOf(DocShot(Uri.fromFile(f), d, lat, lon, inGeofence, f, addr))
}

/** Znakuje shoty, zapisuje je do galerii i kolejkuje wysyłkę; liczy sukcesy i zapamiętuje ostatni błąd. */
private suspend fun saveShots(
    list: List<DocShot>, ctx: Context, place: DocPlace, meta: String, dev: String, corner: WmCorner,
    lastUri: Ref.ObjectRef<String?>,
    forceTask: Marker?, sendToTeam: MutableState<Boolean>,
    done: Ref.IntRef, lastError: Ref.ObjectRef<String?>,
) {
    for (sh in list) {
        // Each shot fails on its own, so later shots still run, and lastError keeps only the
        // newest message.
        val res = runCatching {
            val bm = loadForDoc(ctx, sh.uri)
            try {
                // 1) znak wodny i zapis lokalny, niezależnie od sieci
                val lines = watermarkLines(place, sh, meta, dev)
                burnWatermark(bm, lines, corner, DocSettings.style(ctx), meta.isNotBlank())
                val inTeam = sendToTeam.value && place.teamId != null
                lastUri.element = saveToGallery(ctx, bm, place, sh, meta, inTeam)

                // 2) wysyłka przez kolejkę, gdy zdjęcie nie idzie do zespołu
                if (!inTeam) {
                    val target = when {
                        forceTask != null -> PhotoTarget(null, forceTask.clientId)
                        // własne zdjęcia wysyłamy tylko przy włączonym DocSettings.sendOwn;
                        // id == -1 oznacza zdjęcie bez projektu
                        DocSettings.sendOwn(ctx) -> if (place.id == -1) PhotoTarget()
                            else PhotoTarget(place.id)
                        else -> null
                    }
                    if (target != null)
                        // Encodes the already watermarked bitmap, so this must stay before
                        // recycle.
                        PhotoQueue.add(ctx, uploadJpeg(bm), target, sh.takenAt, meta, sh.lat, sh.lon)
                }
            } finally { bm.recycle() }
        }
        if (res.isSuccess) done.element++
        res.exceptionOrNull()?.let { lastError.element = it.message }
        // Runs after success or failure, so a failed shot's temp file is deleted too.
        sh.tempFile?.delete()
    }
}
