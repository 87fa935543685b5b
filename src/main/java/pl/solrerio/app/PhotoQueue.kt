package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

// Kolejka offline zdjęć.
// Pliki JPEG lądują w filesDir/photo-queue pod nazwą <uuid>.jpg; meta (cel docelowy
// query-param + taken_at + gps + podpis) w SharedPreferences pod kluczem "queue" jako
// JSONObject mapowany po clientId. PhotoSyncWorker wysyła po jednym, usuwa z kolejki po
// 200/400/404.
object PhotoQueue {
  /**
   * mkdirs() on every call, so writes and reads never depend on the directory having been created
   * earlier.
   */
  private fun dir(ctx: Context) = File(ctx.filesDir, "photo-queue").apply { mkdirs() }
  private fun sharedPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("photos", Context.MODE_PRIVATE)

  @Synchronized fun add(ctx: Context, jpeg: ByteArray, target: PhotoTarget, takenAt: Long? = null, caption: String? = null, lat: Double? = null, lon: Double? = null) {
    val cid = UUID.randomUUID().toString()
    // The JPEG is written before its entry is listed, so a listed entry normally has its file.
    File(dir(ctx), "$cid.jpg").writeBytes(jpeg)
    // GPS w momencie robienia zdjęcia (gdy nie podano): najświeższy fix z ostatnich 60 s.
    val fix = RecentFixes.best(60_000)?.first
    // An explicit lat or lon wins over the fix; each coordinate falls back on its own.
    val gps = lat ?: fix?.latitude
    val gpsLon = lon ?: fix?.longitude
    val meta = JSONObject().put("query", target.query).put("key", target.key)
      .put("taken_at", (takenAt?.let { Instant.ofEpochMilli(it) } ?: Instant.now()).toString())
      // Krótki podpis opcjonalny (do 200 zn.); blank → null, nie pusty string
      .put("caption", caption?.trim()?.take(200)?.ifBlank { null } ?: JSONObject.NULL)
      .put("lat", gps ?: JSONObject.NULL)
      .put("lon", gpsLon ?: JSONObject.NULL)
    // Read-modify-write of the whole map; the fresh UUID key means add never overwrites an entry.
    val queue = JSONObject(sharedPrefs(ctx).getString("queue", "{}") ?: "{}").put(cid, meta)
    sharedPrefs(ctx).edit().putString("queue", queue.toString()).apply()
    PhotoSyncWorker.schedule(ctx)
  }

  // Kolejkowane zdjęcia KONKRETNEGO celu (dla siatki na miejscu/pinezce).
  @Synchronized fun pending(ctx: Context, target: PhotoTarget): List<Photo> {
    val queue = JSONObject(sharedPrefs(ctx).getString("queue", "{}") ?: "{}")
    return queue.keys().asSequence()
      .filter { queue.getJSONObject(it).optString("key") == target.key }
      .map { Photo(
        id = 0, clientId = it,
        takenAt = runCatching { Instant.parse(queue.getJSONObject(it).optString("taken_at")).toEpochMilli() }.getOrDefault(0),
        localFile = File(dir(ctx), "$it.jpg"),
      ) }.toList()
  }

  // clientId -> meta dla wszystkich wpisów kolejki.
  @Synchronized internal fun all(ctx: Context): List<Pair<String, JSONObject>> {
    val queue = JSONObject(sharedPrefs(ctx).getString("queue", "{}") ?: "{}")
    return queue.keys().asSequence().map { it to queue.getJSONObject(it) }.toList()
  }

  @Synchronized fun remove(ctx: Context, cid: String) {
    val queue = JSONObject(sharedPrefs(ctx).getString("queue", "{}") ?: "{}")
    // Removing an unknown cid is a no-op, and so is deleting a missing file.
    queue.remove(cid)
    sharedPrefs(ctx).edit().putString("queue", queue.toString()).apply()
    File(dir(ctx), "$cid.jpg").delete()
  }

  /**
   * Only builds the path; unlike the other methods it is not synchronized and touches no
   * preferences.
   */
  internal fun file(ctx: Context, cid: String) = File(dir(ctx), "$cid.jpg")
}
