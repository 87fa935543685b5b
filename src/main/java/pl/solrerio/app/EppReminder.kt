/*
 * Once a day, first at 20:00, checks the local database for today's non-private trips and posts a
 * notification that opens MainActivity with the open_mileage extra. schedule works out the delay
 * to the next 20:00 and enqueues a unique daily job; its worker calls check. check stores today's
 * date in the "epp" preferences so the reminder appears at most once per day.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/** Przypomnienie o ewidencji przebiegu (EPP): wieczorem w dzień z przejazdami; dotknięcie otwiera Kilometrówkę. */
object EppReminder {
    private const val HOUR = 20

    /** Raz na dobę, pierwszy raz o 20:00. */
    fun schedule(ctx: Context) {
        val now = LocalDateTime.now()
        // At 21:15 the next run is 20:00 tomorrow (22 h 45 min away); at 19:00 it is one hour
        // away. Exactly 20:00 is not after now, so it also moves to the next day.
        val at = now.toLocalDate().atTime(HOUR, 0).let { if (it.isAfter(now)) it else it.plusDays(1) }
        // With KEEP, an existing job keeps its timing; the new initial delay matters only when no
        // job is queued yet.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "epp-reminder", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(Check::class.java, 1, TimeUnit.DAYS)
                .setInitialDelay(Duration.between(now, at).toMillis(), TimeUnit.MILLISECONDS)
                .build()
        )
    }

    /** Dzisiejsze przejazdy niebędące prywatnymi → jedno powiadomienie na dzień. */
    fun check(ctx: Context) {
        if (!canNotify(ctx)) return
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        // Only sessions returned by recentSessions(50) are considered, and a trip counts for the
        // day on which it started, in the device's time zone.
        val trips = Db.get(ctx).recentSessions(50).filter {
            it.category != "private" && java.time.Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() == today
        }
        // With no trips the date is not stored, so a later run on the same day can still notify.
        if (trips.isEmpty()) return
        val sp = ctx.getSharedPreferences("epp", Context.MODE_PRIVATE)
        if (sp.getString("notified", null) == today.toString()) return
        sp.edit().putString("notified", today.toString()).apply()
        // FLAG_UPDATE_CURRENT with request code 7400 makes an existing pending intent carry these
        // extras.
        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("open_mileage", true)
        // The fixed id 7400 replaces yesterday's reminder if it is still shown; plTrips words the
        // trip count.
        ctx.getSystemService(NotificationManager::class.java).notify(7400,
            NotificationCompat.Builder(ctx, "visits")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Ewidencja przebiegu")
                .setContentText("Dziś: ${plTrips(trips.size)} – uzupełnij Kilometrówkę")
                .setContentIntent(PendingIntent.getActivity(ctx, 7400, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build())
    }

    class Check(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            // Errors are swallowed and success is always returned, so a failed check is not
            // retried until the next daily run.
            runCatching { check(applicationContext) }
            return Result.success()
        }
    }
}
