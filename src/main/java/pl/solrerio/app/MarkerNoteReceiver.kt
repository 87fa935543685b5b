package pl.solrerio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** Odpowiedź z powiadomienia „Zadanie zapisane” (MarkerNotify): wpisany tekst staje się notatką zadania. */
class MarkerNoteReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra(MarkerNotify.EXTRA_ID) ?: return
        val note = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(MarkerNotify.KEY_NOTE)?.toString()?.trim() ?: return
        val done = goAsync()
        thread(name = "marker-note") {
            try {
                // Najpierw zadanie zapisane w tym procesie, potem kolejka, na końcu serwer.
                val m = lastSaved[id] ?: MarkerStore.pending(ctx).firstOrNull { it.clientId == id } ?: findMarkerByClientId(ctx, id)
                if (m == null) EventLog.add(ctx, "Zadanie: brak zadania dla notatki z powiadomienia")
                else {
                    val saved = m.copy(note = note)
                    MarkerStore.save(ctx, saved)
                    lastSaved[id] = saved
                    EventLog.add(ctx, "Zadanie: notatka z powiadomienia: ${note.take(40)}")
                    MarkerNotify.saved(ctx, saved)
                    MarkerEvents.changed++
                }
            } finally { done.finish() }
        }
    }

    companion object {
        /** Ostatnio zapisane zadania według clientId (do dopisania notatki z powiadomienia). */
        val lastSaved = ConcurrentHashMap<String, Marker>()
    }
}
