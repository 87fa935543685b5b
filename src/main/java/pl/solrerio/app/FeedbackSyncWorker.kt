/*
 * Background job that sends pending feedback once the network is connected. A false result from
 * Feedback.sendPending makes WorkManager retry later.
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

/** Wysyła zaległe zgłoszenia, gdy dostępna jest sieć. */
class FeedbackSyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result = if (Feedback.sendPending(applicationContext)) Result.success() else Result.retry()

    companion object {
        fun schedule(ctx: Context) {
            val request = OneTimeWorkRequest.Builder(FeedbackSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // The fixed unique name with REPLACE keeps a single queued sync, so calling schedule
            // again replaces the waiting request rather than adding another.
            WorkManager.getInstance(ctx).enqueueUniqueWork("feedback-sync", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
