/*
 * Renders the body of one feedback card in Jetpack Compose from a FeedbackItem and state holders
 * owned by the caller. A top row puts the meta line next to up to three thumbnails, each loaded in
 * the background with produceState. Below come the status chip with its menu, the selectable
 * description, a thread button, the moderator's reply and, for managers, the origin device. The
 * `expanded` and `threadExpanded` states are changed only through the small helpers at the top of
 * the file. A status change is not applied here: a copy of the item with the new status goes to
 * onUpdate.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Called while composing the DropdownMenu, so reading `value` here subscribes that composition to
 * the state, and a later write reopens or closes the menu.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Called with true by the status chip's click and with false by the menu's dismiss request and by
 * each item click.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun readCardFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeCardFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun isThreadOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * In this file it is called only with true, from the thread button, so closing the thread is left
 * to other code that holds threadExpanded.
 */
private fun setThreadOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Body of a feedback card: meta line, thumbnails, status chip with its menu,
 * description, thread button, moderator's reply and the origin device.
 */
@Composable
internal fun ColumnScope.feedbackCardContent(
    item: FeedbackItem,
    threadExpanded: MutableState<Boolean>,
    canManage: Boolean,
    isAdmin: Boolean,
    context: Context,
    onImageClick: () -> Unit,
    expanded: MutableState<Boolean>,
    statusColor: Color,
    onUpdate: (FeedbackItem) -> Unit,
) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // Weight 1f gives the meta text all the width the thumbnails leave over, which
                // pushes the thumbnails to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // listOfNotNull drops the area when AREAS has no entry for item.area, and
                    // drops userName for non-admins, so no empty " · " gap is left; e.g. a
                    // non-admin might see kind · area · time · #42.
                    Text(
                        listOfNotNull(
                            Feedback.kindLabel(item.kind),
                            Feedback.AREAS[item.area],
                            if (isAdmin) item.userName else null,
                            Feedback.fmtTime(item.createdAt),
                            "#${item.id}",
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Thumbnails (at most three); tap invokes onImageClick.
                if (item.hasImage) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(start = 10.dp),
                    ) {
                        // Clamps the tile count to 1..3: an imageCount of 0 still gives one tile
                        // because hasImage is set, 2 gives two tiles, and 7 gives three tiles.
                        val n = minOf(maxOf(1, item.imageCount), 3)
                        repeat(n) { i ->
                            val bmp = produceState<Bitmap?>(null, item.id, i) {
                                // Loads in a coroutine keyed only on item.id and the tile index;
                                // the tile stays empty while the value is null.
                                loadFeedbackCardBitmap(context, item, i)
                            }
                            // Each tile is a fixed 56dp rounded square; every tile calls the same
                            // onImageClick with no index, so a tap does not say which image was
                            // touched.
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { onImageClick() },
                            ) {
                                // Nothing is drawn until the loader returns a bitmap; Image gets a
                                // null content description.
                                bmp.value?.let {
                                    Image(
                                        it.asImageBitmap(), null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                // Index 2 exists only when three tiles are drawn, so the badge
                                // appears on the last tile when more than three images exist; e.g.
                                // imageCount 5 shows "+2".
                                if (i == 2 && item.imageCount > 3) {
                                    Text(
                                        "+${item.imageCount - 3}",
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.align(Alignment.Center),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The Box anchors the DropdownMenu to the chip; for users who cannot manage, the
            // chip's click does nothing, so the menu cannot be opened from this card.
            Box {
                // Status visible on every card (read-only for user, clickable for admin).
                AssistChip(
                    onClick = { if (canManage) setMenuExpanded(expanded, true) },
                    label = {
                        Text(
                            (Feedback.STATUS[item.status] ?: item.status) +
                                if (item.unread) " · nowe" else "",
                            color = statusColor,
                        )
                    },
                )
                // The menu's visibility is the shared `expanded` state; a tap outside the menu
                // closes it without calling onUpdate.
                DropdownMenu(isMenuExpanded(expanded), { setMenuExpanded(expanded, false) }) {
                    // Every entry in STATUS becomes a menu item, and the label shown is its value;
                    // picking the current status still calls onUpdate with an equal copy.
                    Feedback.STATUS.forEach { (k, v) ->
                        DropdownMenuItem(text = { Text(v) }, onClick = {
                            onUpdate(item.copy(status = k))
                            setMenuExpanded(expanded, false)
                        })
                    }
                }
            }
            // A blank body adds no text at all, so no empty gap appears in the spaced column.
            if (item.body.isNotBlank()) {
                SelectionContainer {
                    Text(item.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Opens the thread.
            TextButton(
                onClick = { setThreadOpen(threadExpanded, true) },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) {
                Text("Wątek")
            }
            // The reply box is drawn only for a non-blank reply, and its heading gets the
            // formatted time only when repliedAt is non-blank.
            if (item.reply.isNotBlank()) {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(
                            "Odpowiedź" +
                                if (item.repliedAt.isNotBlank()) " · ${Feedback.fmtTime(item.repliedAt)}" else "",
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            item.reply,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Origin device of an app report.
            if (canManage && item.source == "app" && item.device.isNotBlank()) {
                // Shown only to managers for items whose source is "app" and whose device is
                // non-blank; appVersion is inserted without a check, so a blank version prints a
                // bare "v".
                Text(
                    "📱 ${item.device} · v${item.appVersion}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
