/*
 * Background job that WorkManager runs every 15 minutes to check team events and show
 * notifications.
 */
package pl.solrerio.app

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class TeamEventsWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // Any error is swallowed and success is reported, so no retry is requested and the next
        // periodic run tries again.
        runCatching { TeamEvents.check(applicationContext) }
        return Result.success()
    }
}
