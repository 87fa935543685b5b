/*
 * Keeps a file-backed queue of team photos waiting for upload, stored in the app's files
 * directory. Each entry is a JPEG and a JSON metadata file that share one random id. Adding an
 * entry writes both files and schedules the sync worker. The worker reads entries through all and
 * file and deletes them with remove, and the synchronized methods share one lock on this object.
 */
package pl.solrerio.app

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object TeamDocQueue {
    private fun dir(ctx: Context) = File(ctx.filesDir, "team-docs").apply { mkdirs() }

    /// Pliki w kolejce nazwane losowym client_id (UUID): zdjęcie .jpg i metadane .json.
    @Synchronized
    fun add(
        ctx: Context,
        jpeg: File,
        placeId: Int,
        takenAt: Long,
        note: String,
        latLon: Pair<Double, Double>?,
    ) {
        val cid = UUID.randomUUID().toString()
        jpeg.copyTo(File(dir(ctx), "$cid.jpg"), overwrite = true)
        val meta = JSONObject()
            .put("place_id", placeId)
            .put("taken_at", Instant.ofEpochMilli(takenAt).toString())
            .put("note", note.trim().take(80))
        if (latLon != null) meta.put("lat", latLon.first).put("lon", latLon.second)
        File(dir(ctx), "$cid.json").writeText(meta.toString())
        TeamDocSyncWorker.schedule(ctx)
    }

    @Synchronized
    internal fun all(ctx: Context): List<Pair<String, JSONObject>> =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() }
            ?.mapNotNull { f ->
                runCatching { f.nameWithoutExtension to JSONObject(f.readText()) }.getOrNull()
            } ?: emptyList()

    internal fun file(ctx: Context, cid: String): File = File(dir(ctx), "$cid.jpg")

    @Synchronized
    fun remove(ctx: Context, cid: String) {
        File(dir(ctx), "$cid.jpg").delete()
        File(dir(ctx), "$cid.json").delete()
    }

    fun count(ctx: Context): Int =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0
}
