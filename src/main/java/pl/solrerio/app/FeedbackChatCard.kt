/*
 * Draws one feedback entry as a card that switches between a compact header and an expanded body
 * when tapped. The header always shows the title, a status label in a status-based accent colour,
 * the date and an arrow. A collapsed card that has a title also shows a one-line preview of the
 * body. The expanded body shows the HTML text, the image, a full-view dialog button, showcase
 * decision buttons for showcase items, the message thread with check marks, the owner's emoji and,
 * when canEdit is true, a reply field. The expanded and dialog flags are keyed on item.id, so they
 * reset when the card is reused for another item; sending state and results are reported through
 * onToast and onChange.
 */
package pl.solrerio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// This part of the Feedback file holds the feedback card: its collapsible header with the
// title, status and date, and the expandable body with the full text and the detail dialog.

@Composable
private fun FeedbackCard(
    item: FeedbackItem,
    canEdit: Boolean,
    isAdmin: Boolean,
    onChange: () -> Unit,
    onToast: (String) -> Unit,
) {
    // The context is read here during composition because the click lambdas below (fbShowcase,
    // fbSendReply) run outside composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Trwa wysyłka odpowiedzi.
    var sending by remember { mutableStateOf(false) }
    // Any status other than these three, including unknown codes, gets onSurfaceVariant. The same
    // accent also colours the status label and the "Pełny widok" button. The label text comes from
    // Feedback.STATUS and falls back to the raw status code.
    val accent = when (item.status) {
        // Kolor akcentu według statusu, z palety motywu.
        "done" -> MaterialTheme.colorScheme.secondary
        "progress" -> MaterialTheme.colorScheme.tertiary
        "new" -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Rozwinięcie karty. Nieprzeczytane zgłoszenia są od razu rozwinięte.
    var expanded by remember(item.id) { mutableStateOf(item.unread) }

    // Pełne zgłoszenie w oknie na cały ekran.
    var showDialog by remember(item.id) { mutableStateOf(false) }
    // The dialog is composed next to the card, not inside it, for as long as the flag is true.
    if (showDialog) {
        // The trailing lambda is the dismiss callback; it clears the flag so the dialog leaves
        // composition.
        FeedbackFullDialog(item, canEdit) { showDialog = false }
    }

    // Kliknięcie w kartę zwija i rozwija zgłoszenie.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded },
        // Nieprzeczytane zgłoszenie dostaje obramowanie w kolorze primary.
        border = if (item.unread) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // In the header row, the date keeps only the text before the first space of fmtTime's
        // output, or the whole string if it has no space.
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {

            // 1) GÓRNY WIERSZ (zawsze): tytuł · status · data · strzałka chevron. Nic więcej.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title whatever width is left after the status, date and
                // arrow are measured, so a long title is cut off after two lines instead of
                // pushing them out. For example, a blank title with a 200-character body shows
                // only the first 60 characters.
                Text(
                    // Tytuł, a gdy pusty - początek treści.
                    text = item.title.ifBlank { item.body.take(60) },
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Status w kolorze akcentu; nieprzeczytane z dopiskiem.
                Text(
                    text = (Feedback.STATUS[item.status] ?: item.status) + if (item.unread) " · nowe" else "",
                    color = accent,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Sama data, bez godziny.
                Text(
                    text = Feedback.fmtTime(item.createdAt).substringBefore(" "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                // Strzałka rozwinięcia.
                ExpandArrow(expanded, modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Zwinięta karta z tytułem: pod nagłówkiem jednolinijkowy podgląd treści.
            if (!expanded && !item.title.isBlank() && !item.body.isBlank()) {
                // The preview is skipped for untitled cards because the title slot already shows
                // the start of the body. Newlines become spaces so the single line flows on:
                // "Ala\nma kota" shows as "Ala ma kota".
                Text(
                    text = item.body.replace("\n", " "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Treść widoczna po rozwinięciu.
            SmoothExpand(expanded) {
                // The draft reply is cleared before each send and put back only if the send fails.
                var reply by remember { mutableStateOf("") }

                // Pełny tekst (i obrazki) - po rozwinięciu.
                if (!item.body.isNullOrBlank()) {
                    // The full body is rendered as HTML, while the collapsed preview uses the raw
                    // string.
                    AppHtmlText(html = item.body, baseSp = 13f, onBase = MaterialTheme.colorScheme.onSurface)
                }
                // The image is shown only for a non-blank URL, and the card's toast callback is
                // passed through to it.
                if (!item.imageUrl.isNullOrBlank()) {
                    AppImage(url = item.imageUrl, onToast = onToast)
                }

                // Otwiera pełne zgłoszenie w oknie.
                TextButton(onClick = { showDialog = true }) { Text("Pełny widok", color = accent) }

                // Decyzja o pokazaniu zgłoszenia typu showcase.
                if (item.type == "showcase") {
                    // This block appears only for items whose type is exactly "showcase".
                    Text("✨ Gotowa do pokazania — decyzja należy do Ciebie", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each of the three buttons calls fbShowcase with its own action code. The
                        // card changes no local state here, so any refresh has to come through the
                        // onChange and onToast callbacks passed along.
                        TextButton(onClick = { fbShowcase(item, "wyslij", ctx, onChange, onToast) }) { Text("✅ Wyślij") }
                        TextButton(onClick = { fbShowcase(item, "zaloguj", ctx, onChange, onToast) }) { Text("⏸️ Tylko loguj") }
                        TextButton(onClick = { fbShowcase(item, "odrzuc", ctx, onChange, onToast) }) { Text("❌ Odrzuć") }
                    }
                }

                // Teksty wiadomości z ptaszkiem.
                item.messages.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Wiadomość autora zgłoszenia -> zwykły tekst;
                        // odpowiedź dewelopera -> SolvikChatText.
                        if (!m.from_solvik) {
                            // The author's message uses weight(1f), so the check mark stays at the
                            // right edge.
                            Text(
                                m.text,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // The developer's reply takes the same weighted slot, so both message
                            // types line up with their check marks.
                            SolvikChatText(
                                text = m.text,
                                modifier = Modifier.weight(1f),
                                base = 14f, // stała wielkość, niezależna od przycisku „A+”.
                            )
                        }
                        // Wiadomość w trakcie wysyłania: animacja zamiast ptaszka.
                        if (m.sending) SendingIndicator()
                        else {
                            // The canCheck result is consulted only when the message is not done.
                            val creared = canCheck(item, m, isAdmin)
                            // Developer messages always count as done, so they always show a green
                            // double check.
                            val done = m.read || m.from_solvik
                            // An unread author message shows "✔", and a read one shows "✔✔".
                            val icon = if (done) "✔✔" else "✔"
                            // Kolor ptaszków zależy od stanu wiadomości i trybu N.
                            val checkColor = when {
                                // The order of these branches decides the colour. For example, an
                                // unread author message for which canCheck returns false is white
                                // even when N.enabled is true, because the white branch is checked
                                // first.
                                done -> Color(0xFF4CAF50)
                                !creared -> Color.White
                                N.enabled -> Color(0xFFA12EFA)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            Text(
                                text = icon,
                                color = checkColor,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }

                    // Kto i kiedy przeczytał wiadomość.
                    if (m.read && !m.from_solvik) {
                        // This line appears only for read author messages; fmtRead is given the
                        // text, read_by and the context.
                        val tu = fmtRead(m.text, m.read_by, ctx)
                        Text(
                            tu,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Emoji-reakcja właściciela — tylko gdy deweloper odpowiedział.
                val emoji = item.emoji
                // At least one developer message and a non-empty emoji are both required. A null
                // from_solvik is treated as false.
                if (item.messages.any { (it.from_solvik ?: false) } && !emoji.isNullOrEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The label prefix changes with emojiByAdmin.
                        Text(
                            if (item.emojiByAdmin) "👑 USER Admina:" else "👤 USER:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(emoji, style = MaterialTheme.typography.titleMedium)
                    }
                }

                // Pole odpowiedzi + wysyłka.
                if (canEdit) {
                    // Together with the row's top padding, this gives 16dp above the reply field.
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A multi-line field with weight(1f) leaves fixed room for the 22dp send
                        // button.
                        SmartTextField(
                            value = reply,
                            onValueChange = { reply = it },
                            label = "Odpowiedź…",
                            modifier = Modifier.weight(1f),
                            singleLine = false,
                        )
                        Spacer(Modifier.width(4.dp))
                        // enabled=!sending stops a second send until fbSendReply's callback clears
                        // the flag.
                        IconButton(
                            enabled = !sending,
                            onClick = {
                                val t = reply.trim()
                                if (t.isEmpty()) {
                                    // Blank or whitespace-only input is rejected before any state
                                    // changes, so sending stays false and the draft is kept.
                                    onToast("Wpisz treść odpowiedzi")
                                    return@IconButton
                                }
                                reply = ""
                                sending = true
                                onToast("Wysłanie…")
                                fbSendReply(item, t, ctx) { ok ->
                                    sending = false
                                    // On success the draft stays empty and onChange is called; on
                                    // failure the trimmed text is put back so the user can try
                                    // again.
                                    onToast(if (ok) "Wysłano ✓" else "Błąd wysyłki")
                                    if (!ok) reply = t
                                    if (ok) onChange()
                                }
                            },
                        ) {
                            // If the "bc_send" asset is not available, the fallback glyph is used
                            // instead.
                            AppIcon(
                                asset = "bc_send",
                                fallback = "➤",
                                contentDescription = "Wyślij",
                                modifier = Modifier.size(22.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
