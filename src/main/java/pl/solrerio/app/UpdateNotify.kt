package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Powiadomienia o nowej wersji aplikacji (kanał App.CHANNEL_UPDATES); dotknięcie otwiera okno aktualizacji. */
object UpdateNotify {
    private const val NOTIF_ID = 7100

    /** Okresowe sprawdzanie aktualizacji; zadanie w tle dopisuje część „aktualizacje" (issue 15). */
    fun schedule(ctx: Context) {}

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
