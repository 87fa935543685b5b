/*
 * Shows one account as a clickable card and connects UserCardContent's callbacks to action
 * handlers built from local state. Changes go through a shared reload counter rather than calling
 * onRefresh directly. An effect keyed on the counter refreshes the list, and when the details
 * panel is open it also reloads the other accounts and teams. Invite results are put into local
 * state and forwarded to onInvite by a separate effect.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Karta konta na liście „Użytkownicy”. Dotknięcie rozwija szczegóły z akcjami (UserCardContent);
 * pod nimi zaproszenie, nazwa, przekazanie danych, trwałe usunięcie konta z archiwum i panel
 * „Szczegóły” (UserMore: urządzenia, rola, zespoły, kilometrówki). Każda akcja odświeża listę.
 */
@Composable
fun UserCard(
    user: AdminUser, onRefresh: () -> Unit, onInvite: (InviteInfo) -> Unit, onRename: () -> Unit,
    onDelete: () -> Unit, onTransfer: () -> Unit, onPurge: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds an id, and the card counts as expanded only while this equals user.id.
    val open = remember { mutableStateOf<Int?>(null) }
    // Passed to each action handler. Every change above zero triggers onRefresh and, with details
    // open, a reload of users and teams.
    val reload = remember { mutableIntStateOf(0) }
    val invite = remember { mutableStateOf<InviteInfo?>(null) }
    val more = remember { mutableStateOf(false) }
    val users = remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    val teams = remember { mutableStateOf<List<AdminTeam>>(emptyList()) }
    val passwordFor = remember { mutableStateOf<AdminUser?>(null) }
    val password = remember { mutableStateOf("") }
    // Shown under the action buttons in the expanded card whenever it is not blank.
    val status = remember { mutableStateOf("") }
    // The guard skips the initial zero, so merely composing the card does not refresh the list.
    LaunchedEffect(reload.intValue) { if (reload.intValue > 0) onRefresh() }
    // Resetting to null after forwarding changes the key again, so an equal InviteInfo arriving
    // later is still delivered.
    LaunchedEffect(invite.value) { invite.value?.let { onInvite(it); invite.value = null } }
    // Szczegóły potrzebują pozostałych kont i zespołów; pobierane przy otwarciu i po każdej akcji.
    LaunchedEffect(more.value, reload.intValue) {
        // While details are closed nothing is fetched, and the lists keep their previous contents.
        if (more.value) {
            // A failed load is ignored and the previous list stays, which is empty on the first
            // opening.
            AdminUsersLoad(ctx)().onSuccess { users.value = it }
            AdminTeamsLoad(ctx)().onSuccess { teams.value = it }
        }
    }
    // onResetPassword puts this user into passwordFor, and the password, passwordFor and status
    // states are all passed here.
    PasswordDialog(passwordFor, password, status)
    Card(Modifier.fillMaxWidth().clickable(onClick = UserOpenToggle(user, open)),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        // Expansion is derived from open rather than stored separately.
        UserCardContent(
            open.value == user.id, user,
            extraContent = {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The invite handler receives both the invite state and the reload counter.
                    TextButton(onClick = InviteClick(scope, ctx, user, invite, reload), content = ComposableSingletonsUsersScreenKt.inviteButtonText)
                    TextButton(onClick = onRename, content = ComposableSingletonsUsersScreenKt.renameButtonText)
                    TextButton(onClick = onTransfer, content = ComposableSingletonsUsersScreenKt.transferDataButtonText)
                    // Permanent removal is offered only for accounts that are already archived.
                    if (user.archivedAt != null) TextButton(onClick = onPurge, content = ComposableSingletonsUsersScreenKt.purgeButtonText)
                }
                if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
                if (more.value) UserMoreContent(user, users.value, scope, ctx, teams, reload)()
            },
            onShowCode = InviteOpened(user, invite),
            onCancelInvite = InviteRevokeHandler(ctx, scope, reload),
            onToggleFlag = { u, key ->
                val set = UserSettingToggle(ctx, u, scope, reload)
                when (key) { "pv" -> togglePv(set, u); "shared_farms" -> toggleSharedFarms(set, u); else -> toggleHaOdometer(set, u) }
            },
            hidePvFarms = false,
            onEditFarm = {}, onSendMessage = {},
            onResetPassword = { passwordFor.value = user },
            onToggleBlocked = ToggleDisabledClick(ctx, user, scope, reload),
            onDelete = onDelete,
            onRestore = ToggleDisabledClick(ctx, user, scope, reload),
            onDetails = { more.value = !more.value },
        )
    }
}
