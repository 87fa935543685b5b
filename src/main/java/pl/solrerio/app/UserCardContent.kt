/*
 * Renders one user's card inside a column, driven only by an AdminUser and the expanded flag. A
 * header row is always shown; when collapsed a one-line summary with the newest app version
 * follows, and when expanded the card shows detailed statistics, every app version, open invites,
 * flag chips, action buttons and finally caller-supplied content. Every click is handed out
 * through the callbacks, and flag chips pass a string key to onToggleFlag. The only state kept
 * here is the scroll position of the two horizontal bars.
 */
package pl.solrerio.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Zawartość karty użytkownika: nagłówek, skrót albo szczegóły, znaczniki i akcje.
@Composable
fun ColumnScope.UserCardContent(
    expanded: Boolean, user: AdminUser, extraContent: @Composable () -> Unit,
    onShowCode: (OpenInvite) -> Unit, onCancelInvite: (OpenInvite) -> Unit,
    onToggleFlag: (AdminUser, String) -> Unit, hidePvFarms: Boolean,
    onEditFarm: () -> Unit, onSendMessage: () -> Unit, onResetPassword: () -> Unit, onToggleBlocked: () -> Unit,
    onDelete: () -> Unit, onRestore: () -> Unit, onDetails: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The name takes weight 1f, so a long name shrinks while the avatar and the status label
        // keep their size.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.avatar, user.name, 34.dp, Modifier.padding(end = 10.dp))
            Text(user.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            // The first matching case wins, so archived beats blocked and blocked beats admin. For
            // example, an archived, disabled user reads "archiwum", while an ordinary user with id
            // 42 reads "#42".
            Text(when {
                user.archivedAt != null -> "archiwum"
                user.disabled -> "zablokowane"
                user.isAdmin -> "administrator"
                else -> "#${user.id}"
            }, color = if (user.disabled) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
        }
        // The summary text has weight 1f and is cut to one line with an ellipsis, so the version
        // pill and the arrow always stay visible.
        if (!expanded) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(buildString {
                // "%.0f" rounds to whole kilometres using the PL locale, so 12.6 km appears as "13
                // km".
                append("${plTrips(user.sessions)} · ${"%.0f".format(PL, user.km)} km")
                if (user.lastSeen != null) append(" · aplikacja ${fmtDay(user.lastSeen)}")
                if (user.invites.isNotEmpty()) append(" · ✉ zaproszenie")
            }, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The app entry with the highest code is shown; when the user has no apps, no pill is
            // drawn.
            user.apps.maxByOrNull { it.code }?.let { a ->
                Surface(Modifier.padding(start = 6.dp), shape = RoundedCornerShape(50),
                    color = if (a.outdated)
                        MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.secondaryContainer) {
                    // Further apps are only counted. With three apps and the newest at "2.1", the
                    // pill reads "2.1 +2".
                    Text(a.version + if (user.apps.size > 1) " +${user.apps.size - 1}" else "",
                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = if (a.outdated) MaterialTheme.colorScheme.onErrorContainer
                                else MaterialTheme.colorScheme.onSecondaryContainer,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            Text("  ▾", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // Each horizontally scrolling bar below remembers its own scroll state, so scrolling one
        // leaves the other in place.
        if (expanded) {
            Text("${plTrips(user.sessions)} · ${"%.0f".format(PL, user.km)} km · telefony: ${user.devices}",
                style = MaterialTheme.typography.bodySmall)
            // A missing timestamp is shown as "–" instead of a date and time.
            Text("ostatni przejazd: ${user.lastDrive?.let { "${fmtDay(it)} ${fmtTime(it)}" } ?: "–"}" +
                " · aplikacja: ${user.lastSeen?.let { "${fmtDay(it)} ${fmtTime(it)}" } ?: "–"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // Wersje aplikacji użytkownika; nieaktualną pokazujemy wyróżnioną.
            user.apps.forEach { a ->
                Text("wersja aplikacji ${a.version} (${a.code})" +
                        if (a.outdated) " – nieaktualna" else "",
                    color = if (a.outdated) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Niewykorzystane zaproszenia; podgląd kodu tylko gdy jest dostępny.
            for (inv in user.invites) Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing expiry is shown as "?". An invite whose code is null gets the
                // no-preview note, and no Kod button is drawn for it.
                Text("zaproszenie do ${inv.expiresAt?.let { "${fmtDay(it)} ${fmtTime(it)}" } ?: "?"}" +
                        if (inv.code == null) " (bez podglądu)" else "",
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                if (inv.code != null) TextButton(onClick = { onShowCode(inv) }) { Text("Kod") }
                // Cancelling is offered for every invite, whether or not its code can be
                // previewed.
                TextButton(onClick = { onCancelInvite(inv) }) { Text("Anuluj") }
            }
            // Znaczniki jako chipy w poziomo przewijanym pasku.
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                // This chip works only when haEnabled is true and haDefault is false. When
                // haEnabled is false, the label also says HA is missing.
                FilterChip(selected = user.haOdometer, onClick = { onToggleFlag(user, "ha_odometer") },
                    enabled = user.haEnabled && !user.haDefault,
                    label = { Text(if (!user.haEnabled) "Licznik z HA – brak HA" else "Licznik z HA") })
                // The PV chip is always enabled, and its key "pv" is passed to onToggleFlag along
                // with the user.
                FilterChip(selected = user.pv, onClick = { onToggleFlag(user, "pv") },
                    label = { Text("Ma własną instalację PV") },
                    leadingIcon = { Text("☀") })
                // Udział we wspólnych farmach PV — tylko dla użytkowników z PV.
                if (!hidePvFarms && user.pv) FilterChip(selected = user.sharedFarms, onClick = { onToggleFlag(user, "shared_farms") },
                    label = { Text("Moje farmy PV" + if (user.sharedFarms) " (${user.sharedCount}/${user.myFarms})" else "") })
            }
            // Akcje w poziomo przewijanym pasku.
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                // Editing the farm is hidden for blocked users.
                if (!user.disabled) OutlinedButton(onEditFarm) { Text("Edytuj farmę") }
                TextButton(onSendMessage) { Text("Wiadomość") }
                TextButton(onResetPassword) { Text("Hasło") }
                // Aktywnego administratora nie można zablokować.
                if (!(user.isAdmin && user.archivedAt == null)) TextButton(onToggleBlocked) {
                    // One callback serves three labels, chosen in order: archived gives
                    // "Przywróć", disabled gives "Odblokuj", and anything else gives "Zablokuj".
                    // The button is hidden only for an admin who is not archived.
                    Text(if (user.archivedAt != null) "Przywróć" else if (user.disabled) "Odblokuj" else "Zablokuj") }
                // Deletion is offered only when the user is not the owner, not me, and not already
                // archived.
                if (!user.owner && !user.me && user.archivedAt == null) TextButton(onDelete) { Text("Usuń") }
                // Shown only for archived users, next to the toggle button, which at that point is
                // also labelled "Przywróć".
                if (user.archivedAt != null) TextButton(onRestore) { Text("Przywróć") }
                // Only this button overrides its content colour, using linkBlue.
                TextButton(onDetails, colors = ButtonDefaults.textButtonColors(contentColor = linkBlue)) {
                    Text("Szczegóły")
                }
            }
            // The caller's extra content comes last and appears only in the expanded card.
            extraContent()
        }
    }
}
