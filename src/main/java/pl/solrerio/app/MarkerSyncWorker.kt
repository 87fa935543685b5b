/*
 * Uploads every pending marker and sends every queued deletion, clearing each item from
 * MarkerStore once the server accepts it or finally refuses it. Any other failure leaves that item
 * queued and makes WorkManager rerun the job later.
 */
package pl.solrerio.app

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class MarkerSyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        var shouldRetry = false
        // Success goes through sent, which still keeps the marker pending if it changed while
        // uploading.
        MarkerStore.pending(ctx).forEach { marker ->
            runCatching { Remote.upsertMarker(ctx, marker) }
                .onSuccess { MarkerStore.sent(ctx, marker) }
                .onFailure { error ->
                    if (error.isFinalRefusal()) {
                        // A final refusal is cleared like a success and only logged, so it is not
                        // retried on every run.
                        MarkerStore.sent(ctx, marker)
                        EventLog.add(ctx, "Zadanie nie zapisane: ${error.message}")
                    } else shouldRetry = true
                }
        }
        MarkerStore.deleted(ctx).forEach { id ->
            runCatching { Remote.deleteMarker(ctx, id) }
                .onSuccess { MarkerStore.deletedSent(ctx, id) }
                .onFailure { error ->
                    if (error.isFinalRefusal()) {
                        MarkerStore.deletedSent(ctx, id)
                        EventLog.add(ctx, "Zadanie nie usunięte: ${error.message}")
                    } else shouldRetry = true
                }
        }
        // One retryable failure reruns the whole job, but items already cleared are not sent
        // again.
        return if (shouldRetry) Result.retry() else Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(MarkerSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any queued run, so rapid edits collapse into one sync that waits for
            // a connected network and backs off from 30 seconds, doubling on each retry.
            WorkManager.getInstance(ctx).enqueueUniqueWork("marker-sync", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
