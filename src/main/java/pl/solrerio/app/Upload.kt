package pl.solrerio.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Kolejka wysyłki. WorkManager sam doczeka warunków (sieć, opcjonalnie Wi-Fi)
 * i ponowi próbę z backoffem. Zwykłe wysyłki idą do JEDNEGO uniquely-named work:
 * APPEND_OR_REPLACE czeka na zakończenie poprzedniego.
 */
object Upload {
    private fun constraints(ctx: Context): Constraints {
        val p = Prefs(ctx)
        // wifiOnly: tylko sieć nielimitowana; inaczej dowolne połączenie.
        val net = if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
        return Constraints.Builder().setRequiredNetworkType(net).build()
    }

    /**
     * Constraints are read from Prefs at enqueue time, so a wifiOnly change only affects later
     * requests.
     */
    fun enqueue(ctx: Context) {
        val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints(ctx))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // A new request waits behind a running one. If the previous chain failed or was cancelled,
        // it is replaced rather than blocked.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "upload", ExistingWorkPolicy.APPEND_OR_REPLACE, req
        )
    }

    /** Job uruchamiany po chwili *at* (z zapasem +15 s); zastępuje wcześniej
     *  zaplanowany job tego rodzaju. */
    fun enqueueAt(ctx: Context, at: Long) {
        // Example: at 30 s ahead gives 45 s. An at in the past gives 15 s.
        val delay = ((at - System.currentTimeMillis()).coerceAtLeast(0) + 15_000)
        val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints(ctx))
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        // The separate name keeps delayed runs out of the "upload" chain. Only the latest delay is
        // kept.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork("upload-held", ExistingWorkPolicy.REPLACE, req)
    }

    /** Cykliczny (co godzinę) job zbierający zaległe wysyłki. */
    fun schedulePeriodic(ctx: Context) {
        val req = PeriodicWorkRequest.Builder(UploadWorker::class.java, 1L, TimeUnit.HOURS)
            .setConstraints(constraints(ctx))
            .build()
        // UPDATE keeps the existing schedule but applies the new constraints.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "upload-periodic", ExistingPeriodicWorkPolicy.UPDATE, req
        )
    }
}
