package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Powiadomienia o nowej wersji aplikacji (kanał App.CHANNEL_UPDATES); dotknięcie otwiera okno aktualizacji. */
object UpdateNotify {
    private const val NOTIF_ID = 7100

    /** Okresowe sprawdzanie aktualizacji (/app/version.json) co 12 h, gdy jest sieć. */
    fun schedule(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "update-check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(CheckWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /** Sprawdzenie w tle: nowsza wersja → [notify] z jej trybem powiadamiania. */
    class CheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            updaterCheck(applicationContext)?.let { notify(applicationContext, it.code, it.name, it.notify) }
            return Result.success()
        }
    }

    /** [rep] = versionCode najnowszego wydania, [level] z [Updater.level]; "quiet" nie powiadamia,
     *  a powiadomienie pokazuje się najwyżej raz na dobę (Prefs.updateNotified). */
    fun notify(ctx: Context, rep: Long, name: String, level: String) {
        if (level == "quiet" || rep <= Updater.currentCode(ctx) || !canNotify(ctx)) return
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        if (now - prefs.updateNotified < 24 * 3600_000L) return
        prefs.updateNotified = now
        val open = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("show_update", true)
        // Jedno id dla wszystkich wersji: kolejne wydanie zastępuje poprzednie powiadomienie.
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_ID,
            NotificationCompat.Builder(ctx, "updates")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Nowa wersja aplikacji" + (if (name.isNotBlank()) " $name" else ""))
                .setContentText("Dotknij, aby zaktualizować")
                .setPriority(if (level == "important") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(ctx, NOTIF_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build())
    }
}
