/*
 * After a trip, maybeAsk may post a notification asking whether a business trip taken in the
 * evening or at night on a weekday was private. Its two action buttons broadcast to Reply with the
 * trip id and the chosen category. Reply cancels that notification, then sets the category locally
 * and on the server on a background thread and logs the choice. Both sides derive the notification
 * id from "evening_" plus the trip id.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.ZoneId
import kotlin.concurrent.thread

/**
 * Wieczorne pytanie „Prywatny?”: po służbowym przejeździe zaczętym między 19:00 a 5:00 w dzień
 * roboczy powiadomienie z przyciskami Prywatny / Służbowy (Prefs.eveningHint).
 */
object EveningHint {
    fun maybeAsk(ctx: Context, id: String) {
        if (!Prefs(ctx).eveningHint || !canNotify(ctx)) return
        val s = Db.get(ctx).session(id) ?: return
        if (s.category == "private") return
        val start = Instant.ofEpochMilli(s.startedAt).atZone(ZoneId.systemDefault())
        // Saturday and Sunday (values 6 and 7) are skipped, and so are start hours 5–18. A trip
        // started on Monday at 02:00 is asked about; one started on Saturday at 01:00 is not.
        if (start.dayOfWeek.value > 5 || start.hour in 5 until 19) return
        val nid = "evening_$id".hashCode()
        // The request code differs per category, so FLAG_UPDATE_CURRENT does not let one button's
        // pending intent overwrite the other's extras.
        fun action(label: String, category: String) = NotificationCompat.Action(0, label, PendingIntent.getBroadcast(
            ctx, "$nid$category".hashCode(),
            Intent(ctx, Reply::class.java).putExtra("id", id).putExtra("category", category),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // The distance is shown in kilometres with one decimal place.
        ctx.getSystemService(NotificationManager::class.java).notify(nid,
            NotificationCompat.Builder(ctx, "visits")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Prywatny?")
                .setContentText("Przejazd ${"%.1f".format(PL, s.distanceM / 1000)} km po godzinach")
                .addAction(action("Prywatny", "private"))
                .addAction(action("Służbowy", "business"))
                .build())
    }

    /** Przycisk z powiadomienia: kategoria przejazdu lokalnie i na serwerze (gdy już tam jest). */
    class Reply : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // A broadcast missing either extra is ignored.
            val id = intent.getStringExtra("id") ?: return
            val category = intent.getStringExtra("category") ?: return
            // Cancelled first, so the notification disappears even if the database update fails.
            ctx.getSystemService(NotificationManager::class.java).cancel("evening_$id".hashCode())
            // goAsync keeps the broadcast alive while the thread works; finish runs in finally,
            // whatever happens.
            val done = goAsync()
            thread {
                try {
                    Db.get(ctx).setCategory(id, category)
                    // A server failure is swallowed, so the local category and the log entry
                    // remain. An exception from the local update skips both of these steps.
                    runCatching { Remote.setCategory(ctx, id, category) }
                    EventLog.add(ctx, "Przejazd: ${categoryName(category).lowercase()} (z powiadomienia)")
                } finally { done.finish() }
            }
        }
    }
}
