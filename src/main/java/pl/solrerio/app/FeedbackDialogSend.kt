/*
 * Sends a feedback report. On Dispatchers.IO it optionally uploads the log, queues the report with
 * trimmed text, the source screen title and the images, then tries to flush the queue. The flush
 * result chooses the toast text, an event log entry is written, and busy is cleared before onSent.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wysyła zgłoszenie (z dziennikiem technicznym, jeśli zaznaczone), powiadamia i wywołuje onSent. */
suspend fun sendFeedbackDialog(
    context: Context, onSent: () -> Unit, from: Screen?,
    images: SnapshotStateList<ByteArray>, withLog: MutableState<Boolean>,
    kind: MutableState<String>, area: MutableState<String>, titleState: MutableState<String>,
    bodyState: MutableState<String>, busy: MutableState<Boolean>,
) {
    val sent = withContext(Dispatchers.IO) {
        // A failed log upload is swallowed, so the report is still queued.
        if (withLog.value) runCatching { Api.sendLog(context) }
        Feedback.enqueue(
            context, kind.value, area.value,
            titleState.value.trim(), bodyState.value.trim(),
            from?.title ?: "", images.toList(),
        )
        Feedback.sendPending(context)
    }
    // A blank title falls back to the body, cut to 60 characters.
    EventLog.add(context, "Zgłoszenie: ${Feedback.kindLabel(kind.value)} – " +
        (titleState.value.ifBlank { bodyState.value }).take(60))
    Toast.makeText(context,
        if (sent) "Wysłane – dzięki!" else "Zapisane – wyślę, gdy będzie internet",
        Toast.LENGTH_LONG).show()
    busy.value = false; onSent()
}
