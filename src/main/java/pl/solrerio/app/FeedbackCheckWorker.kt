package pl.solrerio.app

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

// Sprawdzanie odpowiedzi na zgłoszenia w tle (best-effort).
class FeedbackCheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        runCatching { Feedback.check(applicationContext) }  // best-effort: błędy są pomijane
        // Always success, so a failed check is never retried.
        return Result.success()
    }
}
