/*
 * Renders one session from items as a card showing the place name, the planned minutes, an
 * optional offline mark and a prompt pointing to the Kontrola section. A lazy list calls invoke
 * with the row index, and tapping the card passes that session to onOpenTrip.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Row of the trips list: a full-width card that opens the trip when tapped.
class ArchiveTripItem(
    private val items: List<RemoteSession>,
    private val onOpenTrip: (RemoteSession) -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val tripsState: MutableState<List<RemoteSession>>,
) {
    /**
     * Looks up the session by index, so index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val session: RemoteSession = items[index]
        // Keyed on both the callback and the session, so the click lambda is rebuilt only when
        // either changes, and it always opens the session shown in this row.
        val onClick: () -> Unit = remember(onOpenTrip, session) { { onOpenTrip.invoke(session) } }
        val modifier: Modifier = Modifier.fillMaxWidth()
        Card(modifier.clickable(onClick = onClick)) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                Text(session.placeName, fontWeight = FontWeight.Bold)
                // A plannedMin of 25 shows "Plan 25 min"; zero or a negative value falls back to a
                // dash.
                Text(
                    if (session.plannedMin > 0) "Plan " + session.plannedMin + " min" else "Plan —",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The offline line shows only when the session's interesting value contains
                // NO_FIX.
                if (session.interesting.contains("NO_FIX")) {
                    Text(
                        "Offline",
                        color = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Extra top padding separates this prompt from the details above it.
                Text(
                    "Przejrzyj w sekcji Kontrola",
                    modifier = Modifier.padding(top = 6.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
