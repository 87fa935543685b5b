/*
 * Uploads queued team photos in the background. Each entry is sent as a POST whose body is the raw
 * JPEG, while its metadata travels in the query string. Entries that are accepted or permanently
 * rejected leave the queue. A transient failure does not stop the loop: the remaining entries are
 * still tried, and then the whole run asks WorkManager for a retry.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONObject

class TeamDocSyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        var giveUp = false
        for ((cid, meta) in TeamDocQueue.all(ctx)) {
            val jpeg = TeamDocQueue.file(ctx, cid)
            // An entry whose image file is gone is dropped without contacting the server.
            if (!jpeg.exists()) { TeamDocQueue.remove(ctx, cid); continue }
            // place_id/meta idą w query (JPEG ma trafić w czystym ciele).
            val path = buildString {
                append("/api/team-docs?client_id=").append(cid)
                append("&place_id=").append(meta.optInt("place_id"))
                // Timestamp and note are URI-encoded; the numeric values are appended as they are.
                append("&taken_at=").append(Uri.encode(meta.optString("taken_at")))
                append("&note=").append(Uri.encode(meta.optString("note")))
                if (meta.has("lat")) {
                    append("&lat=").append(meta.optDouble("lat"))
                    append("&lon=").append(meta.optDouble("lon"))
                }
            }
            val result = runCatching { Api.raw(Prefs(ctx), "POST", path, jpeg.readBytes()) }
            // A thrown request yields code 0, which falls into the retry branch because 0 lies
            // outside 400..499.
            val code = result.getOrNull()?.first ?: 0
            when {
                // 200 = przyjęte.
                code == 200 -> TeamDocQueue.remove(ctx, cid)
                // 401, 408, 429 i błędy spoza 4xx: wpis zostaje w kolejce,
                // worker ponowi próbę.
                code == 401 || code == 408 || code == 429 || code !in 400..499 -> giveUp = true
                else -> {
                    // The message is taken from an error field in a JSON response body; an
                    // unreadable body gives an empty message.
                    val error = runCatching {
                        JSONObject(result.getOrThrow().second.toString(Charsets.UTF_8)).optString("error")
                    }.getOrNull().orEmpty()
                    // Trwały błąd klienta: wpis idzie do dziennika i znika z kolejki.
                    EventLog.add(ctx,
                        "Dokumentacja zespołu: serwer nie przyjął zdjęcia (HTTP $code) $error – zostaje tylko w galerii")
                    TeamDocQueue.remove(ctx, cid)
                }
            }
        }
        // A retry is requested when any entry hit a transient failure, and those entries stay on
        // disk for the next run.
        return if (giveUp) Result.retry() else Result.success()
    }

    companion object {
        /// Sieć + exponential backoff.
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequestBuilder<TeamDocSyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build()
            // Under one unique name, APPEND_OR_REPLACE chains a new run after pending work, or
            // replaces a chain that has failed or been cancelled.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "team-doc-sync",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                req,
            )
        }
    }
}
