/*
 * Posts or replaces one notification per task. Tapping it opens the app's launch activity with the
 * clientId as an extra, and its Notatka action sends the typed reply to MarkerNoteReceiver.
 * Nothing is posted when canNotify refuses or the package has no launch intent.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlin.math.roundToInt

/**
 * Powiadomienie „Zadanie zapisane” (kanał App.CHANNEL_MARKERS) po zadaniu dodanym bez ekranu
 * (nagrywanie, samochód): odpowiedź dopisuje notatkę (MarkerNoteReceiver), dotknięcie otwiera
 * zadanie w aplikacji (MainActivity, "marker_client_id").
 */
object MarkerNotify {
    /**
     * Key of the RemoteInput result, which MarkerNoteReceiver reads as the reply text.
     */
    const val KEY_NOTE = "note"
    /**
     * Extra name on both the open and the reply intent, which carries the task's clientId.
     */
    const val EXTRA_ID = "marker_client_id"

    fun saved(ctx: Context, m: Marker) {
        if (!canNotify(ctx)) return
        // The same number serves as the notification id and as both PendingIntent request codes,
        // so saving the same task again replaces its notification and updates the intents in
        // place.
        val nid = m.clientId.hashCode()
        val open = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_ID, m.clientId)
        val reply = Intent(ctx, MarkerNoteReceiver::class.java).putExtra(EXTRA_ID, m.clientId)
        // Odpowiedź wpisuje tekst do intencji, więc musi być zmienna (MUTABLE).
        val replyPi = PendingIntent.getBroadcast(ctx, nid, reply, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // For example, an accuracy of 4.6 adds " ±5 m" to the title, and a null accuracy leaves
        // the title plain.
        val acc = m.accuracyM?.let { " ±${it.roundToInt()} m" } ?: ""
        // setOnlyAlertOnce means a repost under the same id, such as the one MarkerNoteReceiver
        // makes after a reply, updates silently, and a blank note shows the reply prompt.
        ctx.getSystemService(NotificationManager::class.java).notify(nid,
            NotificationCompat.Builder(ctx, "markers")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Zadanie zapisane$acc")
                .setContentText(m.note.ifBlank { "Odpowiedz, żeby dopisać notatkę" })
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, nid, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .addAction(NotificationCompat.Action.Builder(0, "Notatka", replyPi)
                    .addRemoteInput(RemoteInput.Builder(KEY_NOTE).setLabel("Notatka").build()).build())
                .build())
    }
}
