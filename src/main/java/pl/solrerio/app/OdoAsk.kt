package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread

/**
 * Pytanie o stan licznika po przejeździe. Odpowiedź czeka w SharedPreferences "odo_ask" pod kluczem
 * "end_<id przejazdu>" (km), aż przejazd trafi na serwer; wtedy [flush] ją wysyła.
 */
object OdoAsk {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("odo_ask", Context.MODE_PRIVATE)

    /** "off", "home" (po powrocie do domu) albo "each" (po każdym przejeździe). */
    fun mode(ctx: Context): String = sp(ctx).getString("mode", "off") ?: "off"

    fun setMode(ctx: Context, mode: String) = sp(ctx).edit().putString("mode", mode).apply()

    /** Po zapisanym przejeździe: powiadomienie „Stan licznika?”, odpowiedź wpisywana wprost w nim. */
    fun maybeAsk(ctx: Context, id: String) {
        val mode = mode(ctx)
        if (mode == "off" || !canNotify(ctx)) return
        if (mode == "home") {
            val here = RecentFixes.best(10 * 60_000L)?.first ?: return
            if (DocPlaces.at(ctx, here.latitude, here.longitude)?.kind != "home") return
        }
        val nid = "odo_$id".hashCode()
        val reply = PendingIntent.getBroadcast(ctx, nid, Intent(ctx, Reply::class.java).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        ctx.getSystemService(NotificationManager::class.java).notify(nid,
            NotificationCompat.Builder(ctx, "visits")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Stan licznika?")
                .setContentText("Wpisz km na koniec przejazdu")
                .addAction(NotificationCompat.Action.Builder(0, "Km", reply)
                    .addRemoteInput(RemoteInput.Builder("km").setLabel("km").build()).build())
                .build())
    }

    /** Wywoływane po wysłaniu przejazdu: wysyła czekający stan licznika; po błędzie zostaje do następnego razu. */
    fun flush(ctx: Context, id: String) {
        val km = sp(ctx).getLong("end_$id", -1L).takeIf { it >= 0 } ?: return
        runCatching { Remote.setOdometerEnd(ctx, id, km) }.onSuccess { sp(ctx).edit().remove("end_$id").apply() }
    }

    /** Odpowiedź z powiadomienia: zapis km i próba wysłania (przejazd jeszcze niewysłany czeka na [flush]). */
    class Reply : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getStringExtra("id") ?: return
            val km = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("km")?.toString()?.trim()?.toLongOrNull() ?: return
            sp(ctx).edit().putLong("end_$id", km).commit()
            ctx.getSystemService(NotificationManager::class.java).cancel("odo_$id".hashCode())
            val done = goAsync()
            thread { try { flush(ctx, id) } finally { done.finish() } }
        }
    }
}
