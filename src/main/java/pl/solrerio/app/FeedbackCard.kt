/*
 * Draws one feedback item as a card: a title, the body from feedbackCardContent, the comment
 * thread once it is opened, and a button that opens the full-content dialog. The card keeps the
 * thread, menu and full-dialog flags itself and passes the first two into feedbackCardContent as
 * shared state. A status picked in that content's menu reaches onStatus as a plain string.
 */
package pl.solrerio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Karta zgłoszenia: tytuł, treść karty (feedbackCardContent), po „Wątek" komentarze, „Pełna treść".
 * Nieprzeczytane dostaje obramowanie w kolorze primary.
 */
@Composable
fun FeedbackCard(item: FeedbackItem, showUser: Boolean, isAdmin: Boolean, onImage: () -> Unit, onStatus: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on item.id, so the flags reset when this card slot shows a different item.
    val thread = remember(item.id) { mutableStateOf(false) }
    val menu = remember(item.id) { mutableStateOf(false) }
    var full by remember(item.id) { mutableStateOf(false) }
    // Status colours: "open" uses primary, "done" uses secondary, and any other code uses
    // onSurfaceVariant.
    val statusColor = when (item.status) {
        "open" -> MaterialTheme.colorScheme.primary
        "done" -> MaterialTheme.colorScheme.secondary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    if (full) FeedbackFullDialog(item, showUser) { full = false }
    Card(
        modifier = Modifier.fillMaxWidth(),
        border = if (item.unread) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // A blank title falls back to the label for the item's kind.
            Text(item.title.ifBlank { Feedback.kindLabel(item.kind) }, fontWeight = FontWeight.SemiBold)
            // Arguments follow the callee's order: isAdmin fills canManage (status menu, device
            // line) and showUser fills isAdmin (user name in the meta line). Only the new status
            // is passed on from the updated copy.
            feedbackCardContent(item, thread, isAdmin, showUser, context, onImage, menu, statusColor) { onStatus(it.status) }
            // Comments appear while thread is true; feedbackCardContent only ever sets it to true,
            // so the thread stays open for this item.
            if (thread.value) item.comments.forEach { c ->
                Text(
                    "${Feedback.fmtTime(c.created_at)} · ${c.body.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            TextButton(onClick = { full = true }, content = FeedbackSingletons.fullContentButtonLabel)
        }
    }
}
