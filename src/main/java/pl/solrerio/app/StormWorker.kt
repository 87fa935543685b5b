/*
 * Background WorkManager job that runs the storm check.
 */
package pl.solrerio.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class StormWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // Check errors are ignored and success is returned anyway, so WorkManager is never asked
        // to retry.
        runCatching { StormAlert.check(applicationContext) }
        return Result.success()
    }
}
