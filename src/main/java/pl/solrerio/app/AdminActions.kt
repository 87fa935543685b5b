/*
 * Builds admin Compose screens and the actions behind them, each of which sends a `Remote` call
 * through an `adminApply` callback that reports a status message. Destructive steps, such as
 * rejecting a proposed rule or removing a team member, do not run at once: they store a prompt and
 * a callback in a shared pending-action state. `ConfirmDialog` shows whatever is stored there and
 * runs the callback only when the user confirms. Other actions, like approving a rule, changing
 * roles or revoking a device, call `adminApply` directly.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows a dialog only while the pending state holds a pair. Outside taps and "Anuluj" clear the
 * state without running anything, while confirming goes through `dismissPendingAction`.
 */
@Composable
internal fun ConfirmDialog(pending: MutableState<Pair<String, () -> Unit>?>) {
    val action = pendingAction(pending)
    if (action != null) {
        AlertDialog(onDismissRequest = { setPendingAction(pending, null) }, title = { Text("Na pewno?") }, text = { Text(action.first) }, confirmButton = {
            TextButton(onClick = { dismissPendingAction(action.second, pending) }) { Text("Potwierdzam") }
        }, dismissButton = {
            TextButton(onClick = { setPendingAction(pending, null) }) { Text("Anuluj") }
        })
    }
}

@Composable
internal fun PasswordDialog(
    passwordFor: MutableState<AdminUser?>,
    newPassword: MutableState<String>,
    status: MutableState<String>,
) {
    val target = passwordFor.value
    if (target == null) return
    // The confirm handler copies the typed password into a local before calling `adminApply`, so
    // the remote call keeps that value even though `newPassword` is reset to empty right
    // afterwards. Every way out of the dialog clears both `passwordFor` and `newPassword`.
    AlertDialog(
        onDismissRequest = { passwordFor.value = null; newPassword.value = "" },
        confirmButton = {
            TextButton(onClick = { val password = newPassword.value; adminApply({ status.value }, { value -> status.value = value }, "Hasło zmienione") { Remote.adminSetPassword(it, target.id, password) }; passwordFor.value = null; newPassword.value = "" }) { Text("Zapisz") }
        },
        dismissButton = { TextButton(onClick = { passwordFor.value = null; newPassword.value = "" }) { Text("Anuluj") } },
        title = { Text("Nowe hasło") },
        text = { OutlinedTextField(value = newPassword.value, onValueChange = { newPassword.value = it }, label = { Text("Hasło") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()) },
    )
}

/**
 * Shows the proposed and approved auto-classification rules and the warnings for one team picked
 * with `TeamPicker`.
 */
@Composable
internal fun AdminAutoTab(bundle: AdminBundle, context: Context, auth: AdminAuth, selectedTeamId: MutableState<Int?>, status: MutableState<String>, pendingAction: MutableState<Pair<String, () -> Unit>?>) {
    // With no selection, it falls back to the first team and writes that choice back, so later
    // compositions keep it. For example, teams with ids 7 and 9 give a selection of 7. With no
    // teams, the selection stays null.
    val selected = selectedTeamId.value ?: bundle.teams.firstOrNull()?.id
    if (selectedTeamId.value == null) selectedTeamId.value = selected
    val team = bundle.teams.firstOrNull { it.id == selected }
    SectionHeader("Auto-klasyfikacja")
    TeamPicker(bundle = bundle, selectedTeamId = selectedTeamId)
    // If the selected id matches no team in the bundle, only the header and picker are drawn.
    val selectedTeam = team ?: return
    AdminCard {
        Text("Proponowane reguły", style = MaterialTheme.typography.titleSmall)
        if (selectedTeam.proposedRules.isEmpty()) {
            Text("Brak propozycji", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // A rule with priority 3 shows ", priorytet 3" after its pattern and target, and with
            // no priority that suffix is empty. Missing source or evidence fields show "brak".
            selectedTeam.proposedRules.forEach { rule ->
                Text("${rule.pattern} / ${rule.target}" + (rule.priority?.let { ", priorytet $it" } ?: ""), style = MaterialTheme.typography.titleSmall)
                Text("Źródło: ${rule.source ?: "brak"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Motyw: ${rule.evidence?.theme ?: "brak"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Wzorzec: ${rule.evidence?.pattern ?: "brak"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Uzasadnienie: ${rule.evidence?.reason ?: "brak"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Approval runs immediately, while rejection on the next line only queues a
                // confirmation prompt.
                Button(onClick = { adminApply({ status.value }, { status.value = it }, "Reguła zatwierdzona") { Remote.adminApproveAutoRule(it, selectedTeam.id, rule.id) } }) { Text("Zatwierdź") }
                TextButton(onClick = { setPendingAction(pendingAction, "Odrzucić regułę ${rule.pattern}?" to { adminApply({ status.value }, { status.value = it }, "Reguła odrzucona") { Remote.adminRejectAutoRule(it, selectedTeam.id, rule.id) } }) }) { Text("Odrzuć") }
            }
        }
    }
    // Only the count of approved rules is shown, on a single line that ends in an ellipsis when it
    // does not fit.
    AdminCard {
        Text("Zatwierdzone reguły: ${selectedTeam.rules.size}", maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Ostrzeżenia", style = MaterialTheme.typography.titleSmall)
        if (selectedTeam.warnings.isEmpty()) Text("Brak", color = MaterialTheme.colorScheme.onSurfaceVariant) else selectedTeam.warnings.forEach { Text("${it.pattern}: ${it.message}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

internal fun pendingAction(state: MutableState<Pair<String, () -> Unit>?>) = state.value

internal fun setPendingAction(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) { state.value = value }

/**
 * Clears the state before running the action, so the dialog closes. If the action itself queues a
 * new prompt, that prompt is not wiped out by the clear.
 */
internal fun dismissPendingAction(action: () -> Unit, state: MutableState<Pair<String, () -> Unit>?>) {
    setPendingAction(state, null)
    action()
}

internal fun revokeDeviceAction(adminApply: (message: String?, block: (Context) -> Unit) -> Unit, user: AdminUser, device: UserDevice) {
    adminApply("Wylogowano urządzenie") { Remote.adminRevokeDevice(it, user.id, device.id) }
}

/**
 * Flips the user's current admin flag and passes no success message.
 */
internal fun toggleAdminAction(adminApply: (message: String?, block: (Context) -> Unit) -> Unit, user: AdminUser) {
    adminApply(null) { Remote.adminSetAdmin(it, user.id, !user.isAdmin) }
}

/**
 * A null `member` means the user is not in the team, so they are added with the role "member"
 * without asking.
 */
internal fun toggleTeamMembership(member: AdminTeamMember?, adminApply: (message: String?, block: (Context) -> Unit) -> Unit, team: AdminTeam, user: AdminUser, pendingAction: MutableState<Pair<String, () -> Unit>?>) {
    if (member == null) {
        adminApply("Dodano do zespołu ${team.name}") { Remote.teamSetMember(it, team.id, user.id, "member") }
    } else {
        // Removing a member needs confirmation first
        setPendingAction(pendingAction, "Usunąć ${user.name} z zespołu ${team.name}?" to { removeFromTeamAction(adminApply, team, user) })
    }
}

/**
 * "admin" becomes "member", and any other role, including "member", becomes "admin".
 */
internal fun toggleTeamAdminAction(adminApply: (message: String?, block: (Context) -> Unit) -> Unit, team: AdminTeam, user: AdminUser, member: AdminTeamMember) {
    adminApply(null) { Remote.teamSetMember(it, team.id, user.id, if (member.role == "admin") "member" else "admin") }
}

internal fun removeFromTeamAction(adminApply: (message: String?, block: (Context) -> Unit) -> Unit, team: AdminTeam, user: AdminUser) {
    adminApply("Usunięto z zespołu") { Remote.teamRemoveMember(it, team.id, user.id) }
}

/**
 * Draws one chip per bundle team, selected when the user belongs to it and marked with a star for
 * team admins. Tapping the chip adds the user or asks to remove them. Members also get a button
 * that flips their team role.
 */
@Composable
internal fun FlowRowScope.UserMoreTeamChips(user: AdminUser, bundle: AdminBundle, adminApply: (message: String?, block: (Context) -> Unit) -> Unit, pendingAction: MutableState<Pair<String, () -> Unit>?>) {
    bundle.teams.map { AdminTeam(it.id, it.name, it.members, 0) }.forEach { team ->
        val member = team.members.firstOrNull { it.userId == user.id }
        FilterChip(
            selected = member != null,
            onClick = { toggleTeamMembership(member, adminApply, team, user, pendingAction) },
            label = { Text(team.name + if (member?.role == "admin") " ★" else "") },
        )
        if (member != null) {
            // The button has a minimum height of 48dp so it stays easy to tap next to the chip.
            TextButton(onClick = { toggleTeamAdminAction(adminApply, team, user, member) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(if (member.role == "admin") "odbierz admina zespołu" else "admin zespołu")
            }
        }
    }
}
