package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Powiadomienie „Cel wizyty" (kanał App.CHANNEL_VISITS). Otwiera MainActivity z dodatkami
 * visit_nid (id powiadomienia), visit_day, visit_place i visit_place_id; z nich [reqFrom]
 * odtwarza pytanie.
 */
object VisitNotify {
    /** Pytanie o cel wizyty po wyjeździe z miejsca; dotknięcie otwiera okno „Cel wizyty”. */
    fun ask(ctx: Context, r: VisitReq) {
        if (!canNotify(ctx)) return
        val nid = "visit_${r.day}_${r.placeId ?: r.place}".hashCode()
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("visit_nid", nid).putExtra("visit_day", r.day).putExtra("visit_place", r.place)
            .putExtra("visit_place_id", r.placeId ?: -1)
        ctx.getSystemService(NotificationManager::class.java).notify(nid,
            NotificationCompat.Builder(ctx, "visits")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Cel wizyty")
                .setContentText(r.place)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, nid, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build())
    }

    /** null, gdy intencja nie pochodzi z tego powiadomienia (brak visit_day). */
    fun reqFrom(i: Intent): VisitReq? {
        val day = i.getStringExtra("visit_day") ?: return null
        val id = i.getIntExtra("visit_place_id", -1)
        return VisitReq(day, i.getStringExtra("visit_place") ?: "", id.takeIf { it >= 0 })
    }

    fun cancel(ctx: Context, nid: Int) {
        ctx.getSystemService(NotificationManager::class.java).cancel(nid)
    }
}
