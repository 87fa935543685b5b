/*
 * Every six hours, while the device has a network connection, asks DutyApi whether the user has a
 * duty today or tomorrow and posts at most one notification for it. schedule enqueues the Check
 * worker under a unique name, and the worker calls check. check remembers the last notification it
 * sent in the "duty" preferences, so the same notice is not repeated on the same day.
 */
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
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/** Przypomnienie o dyżurze (DutyApi, /api/duties/today). */
object DutyReminder {
    /** Sprawdzenie co 6 h, gdy jest sieć. */
    fun schedule(ctx: Context) {
        // KEEP leaves an already queued "duty-reminder" job alone, so calling schedule on every
        // start does not restart its six-hour period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "duty-reminder", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(Check::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /** Dyżur dziś albo jutro → powiadomienie, każde najwyżej raz na dzień. */
    fun check(ctx: Context) {
        // A blank token or no permission to notify ends the check before DutyApi is called.
        if (Prefs(ctx).token.isBlank() || !canNotify(ctx)) return
        // Only the first two components are used (today, tomorrow); the third is ignored.
        val (today, tomorrow, _) = DutyApi.today(ctx)
        // Today takes priority over tomorrow; when neither is set, check returns without
        // notifying.
        val text = when {
            today -> "Dziś masz dyżur"
            tomorrow -> "Jutro masz dyżur"
            else -> return
        }
        val sp = ctx.getSharedPreferences("duty", Context.MODE_PRIVATE)
        // The key joins the date and the text, as in "<date> Jutro masz dyżur". A "tomorrow"
        // notice followed by a "today" notice the next day gives a different key, so both are
        // shown.
        val key = "${LocalDate.now()} $text"
        if (sp.getString("notified", null) == key) return
        // The key is saved before notify, so if posting fails, that day's notice is not tried
        // again.
        sp.edit().putString("notified", key).apply()
        // If the launch intent is null, the notification gets no content intent.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed id 7000 means a newer duty notice replaces an older one.
        ctx.getSystemService(NotificationManager::class.java).notify(7000,
            NotificationCompat.Builder(ctx, "team")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(text)
                .setContentIntent(open?.let { PendingIntent.getActivity(ctx, 7000, it, PendingIntent.FLAG_IMMUTABLE) })
                .setAutoCancel(true).build())
    }

    class Check(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            // Errors are swallowed and success is always returned, so WorkManager does not retry;
            // the next try is the next periodic run.
            runCatching { check(applicationContext) }
            return Result.success()
        }
    }
}
