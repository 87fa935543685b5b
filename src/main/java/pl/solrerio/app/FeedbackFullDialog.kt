/*
 * Shows one feedback item in a dialog, with its title, or its kind label when the title is blank,
 * as the header. Below is a scrollable, selectable column with a metadata line, the body, an
 * optional reply and device details. Only onDismiss closes it, from an outside tap or the
 * "Zamknij" button, so the caller controls when it is shown. "Kopiuj" writes to the system
 * clipboard and shows a toast but leaves the dialog open.
 */
package pl.solrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Pełny tekst zgłoszenia w oknie modalnym. */
@Composable
fun FeedbackFullDialog(item: FeedbackItem, showUserName: Boolean, onDismiss: () -> Unit) {
    // The context is read during composition because the copy click runs outside it and needs the
    // context for the clipboard service and the toast.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                item.title.ifBlank { Feedback.kindLabel(item.kind) },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            SelectionContainer {
                // Scrolling keeps a long body or reply inside the dialog instead of stretching it
                // past the screen, and SelectionContainer lets the user select parts of the text.
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // listOfNotNull drops null entries, such as the user name when showUserName is
                    // false, so no empty " · " gaps appear. For example, kind label K, a null
                    // area, formatted time T and id 7 give "K · T · #7".
                    val meta = listOfNotNull(
                        Feedback.kindLabel(item.kind), Feedback.AREAS[item.area],
                        if (showUserName) item.userName else null, Feedback.fmtTime(item.createdAt),
                        "#${item.id}",
                    ).joinToString(" · ")
                    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (item.body.isNotBlank()) Text(item.body, style = MaterialTheme.typography.bodyMedium)
                    // The reply heading and text appear only when a reply exists, and the reply
                    // time is added only when repliedAt is non-blank.
                    if (item.reply.isNotBlank()) {
                        Text(
                            "Odpowiedź" + (if (item.repliedAt.isNotBlank()) " · ${Feedback.fmtTime(item.repliedAt)}" else ""),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(item.reply, style = MaterialTheme.typography.bodyMedium)
                    }
                    // The device line appears only for items whose source is "app" and that have a
                    // device string.
                    if (item.source == "app" && item.device.isNotBlank()) {
                        Text(
                            "📱 ${item.device} · v${item.appVersion}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
        // Kopiuje niepusty tytuł i treść zgłoszenia do schowka.
        dismissButton = {
            TextButton(onClick = {
                val cm = context.getSystemService(ClipboardManager::class.java)
                val text = listOfNotNull(
                    item.title.takeIf { it.isNotBlank() }, item.body.takeIf { it.isNotBlank() },
                ).joinToString("\n\n")
                cm?.setPrimaryClip(ClipData.newPlainText("Zgłoszenie #${item.id}", text))
                Toast.makeText(context, "Skopiowano treść", Toast.LENGTH_SHORT).show()
            }) { Text("Kopiuj") }
        },
    )
}
