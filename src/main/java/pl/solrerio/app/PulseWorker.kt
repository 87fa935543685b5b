package pl.solrerio.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Cykliczny tik (co 15 min, gdy sieć) — wysyła puls urządzenia. */
class PulseWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        Pulse.send(applicationContext)
        // Success even when the send fails; the next periodic run tries again.
        return Result.success()
    }
}
