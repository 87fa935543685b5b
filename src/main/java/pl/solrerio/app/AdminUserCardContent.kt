/*
 * Renders an archived admin user as a card body: a bold name, then a muted line with archive start
 * date, retention end date, trip count text and distance. Called like a composable with the
 * enclosing ColumnScope.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AdminUserCardContent(
    private val user: AdminUser
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Column(Modifier.padding(14.dp)) {
            Text(
                user.name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A missing archive time becomes 0, so both dates count from the epoch start.
            val linked = user.archivedAt ?: 0L
            val from = fmtDate(linked)
            // Archived data is kept for 1825 days (five years).
            val to = fmtDate(linked + 157680000000L)
            // The PL-locale "%.0f" rounds distance to whole kilometres, e.g. 12.6 gives "13 km".
            Text(
                "w archiwum od $from · do $to · ${plTrips(user.sessions)}, ${
                    String.format(
                        PL,
                        "%.0f km",
                        user.km
                    )
                }",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
