package pl.solrerio.app

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

// Synchronizacja kolejki zdjęć: przy dostępnej sieci wysyła każde zdjęcie z PhotoQueue na cel
// zapisany przy dodaniu (query: place_id=X albo marker=client_id). Usuwa z kolejki po 200
// (zapisane) albo 400/404 (serwer odrzucił); w pozostałych przypadkach ponawia później.
// Zdjęcia pinezki, która wciąż czeka w MarkerStore na synchronizację, nie są jeszcze wysyłane.
class PhotoSyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
  companion object {
    fun schedule(ctx: Context) {
      val req = OneTimeWorkRequest.Builder(PhotoSyncWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
      // REPLACE cancels any unfinished run; already-sent entries are gone from the queue, so the
      // new run resumes with the rest.
      WorkManager.getInstance(ctx).enqueueUniqueWork("photo-sync", ExistingWorkPolicy.REPLACE, req)
    }
  }

  override fun doWork(): Result {
    var retry = false
    // Works on a snapshot; entries added during the run wait for the next scheduled run.
    for ((cid, meta) in PhotoQueue.all(applicationContext)) {
      val file = PhotoQueue.file(applicationContext, cid)
      // Osierocony wpis bez pliku: posprzątaj meta i tyle
      if (!file.exists()) { PhotoQueue.remove(applicationContext, cid); continue }
      val key = meta.optString("key")
      // Pinezka jeszcze niezsynchronizowana (w MarkerStore.pending) — zdjęcie czeka na retry.
      if (key.startsWith("m") && MarkerStore.pending(applicationContext)
          .any { "m${it.clientId}" == key }) { retry = true; continue }
      val q = buildString {
        // cid is a UUID and query is stored ready-made, so neither is encoded here.
        append("/api/photos?client_id=").append(cid).append("&").append(meta.optString("query"))
        append("&taken_at=").append(Uri.encode(meta.optString("taken_at")))
        // lon is sent only when lat is present.
        if (!meta.isNull("lat")) append("&lat=").append(meta.optDouble("lat")).append("&lon=").append(meta.optDouble("lon"))
        if (!meta.isNull("caption")) append("&caption=").append(Uri.encode(meta.optString("caption")))
      }
      // A thrown exception or missing result becomes code 0, which falls to retry.
      val code = runCatching { Api.raw(Prefs(applicationContext), "POST", q, file.readBytes()) }
        .getOrNull()?.first ?: 0
      when (code) {
        200 -> { PhotoQueue.remove(applicationContext, cid); UiState.photoTick++ }
        400, 404 -> { // serwer odrzucił cel — ponowny upload bez sensu
          EventLog.add(applicationContext, "Zdjęcie: serwer odrzucił (HTTP $code)"); PhotoQueue.remove(applicationContext, cid)
        }
        else -> retry = true // spróbuje ponownie
      }
    }
    // One retryable entry retries the whole run.
    return if (retry) Result.retry() else Result.success()
  }
}
