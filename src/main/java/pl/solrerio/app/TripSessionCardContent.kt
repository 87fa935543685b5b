/*
 * Renders one remote trip session as a card row: a weighted text column and a bookmark button. The
 * column shows the day and times, the route, and distance with category and plate. The button's
 * handler comes from restoreTripAction, which also receives the shared trips state.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant

internal class TripSessionCardContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val session: RemoteSession,
    private val trips: androidx.compose.runtime.MutableState<List<RemoteSession>?>
) {
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        Row(
            Modifier.padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.weight(1f)
            ) {
                // The day is taken from startedAt in ARCHIVE_ZONE; the en-dash end time is
                // appended only when endedAt is set, so open sessions show just the start.
                Text(
                    ARCHIVE_DAY_FMT.format(
                        Instant.ofEpochMilli(session.startedAt).atZone(ARCHIVE_ZONE)
                    ) + (session.endedAt?.let { "–${fmtTime(it)}" } ?: ""),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Null places are dropped, so one known place shows alone; with neither, the blank
                // string falls back to the source name.
                val route = listOfNotNull(session.startPlace, session.endPlace).joinToString(" → ")
                Text(
                    route.ifBlank { sourceName(session.source) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1
                )
                // Only the exact category "private" is labelled prywatny; every other value is
                // labelled służbowy.
                Text(
                    "${fmtKm(session.distanceM)} · ${if (session.category == "private") "prywatny" else "służbowy"}" +
                        (session.plate?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Keyed on scope, context and session, so recompositions reuse one handler until one
            // of these changes; trips is passed but is not a key.
            val onTripSessionClick = remember(scope, context, session) {
                restoreTripAction(scope, context, session, trips)
            }
            IconButton(onClick = onTripSessionClick) {
                Icon(
                    Icons.Outlined.Bookmark,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
