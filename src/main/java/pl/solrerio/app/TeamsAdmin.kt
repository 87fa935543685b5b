/*
 * Renders an admin list of teams, each expandable to show its members with role and removal
 * controls, plus buttons to add a member, edit or delete the team. Four nullable state holders
 * record which team or member a dialog is open for; a non-null value shows that dialog after the
 * list. Each dismiss or confirm sets it back to null. Every change goes to go as an optional
 * message and a Context lambda calling Remote.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun TeamsAdmin(teams: List<AdminTeam>, users: List<AdminUser>, go: (String?, (Context) -> Unit) -> Unit, openUser: (Int) -> Unit) {
    // removeMember keeps the team with the member so the removal call has both ids.
    var editTeam by remember { mutableStateOf<AdminTeam?>(null) }; var deleteTeam by remember { mutableStateOf<AdminTeam?>(null) }; var addTo by remember { mutableStateOf<AdminTeam?>(null) }; var removeMember by remember { mutableStateOf<Pair<AdminTeam, AdminTeamMember>?>(null) }
    // ids of the teams whose member list is shown
    val expanded = remember { mutableStateListOf<Int>() }
    Column {
        // Id 0 marks an unsaved team: the edit dialog then shows the new-team title and calls
        // teamCreate instead of teamRename.
        TextButton({ editTeam = AdminTeam(0, "", emptyList(), 0) }) { Text("Nowy zespół") }
        teams.forEach { team -> val isOpen = team.id in expanded
            Column {
                Text(team.name, Modifier.clickable { if (isOpen) expanded.remove(team.id) else expanded.add(team.id) })
                if (isOpen) team.members.forEach { m ->
                    Row {
                        // When the user id is not in users, the raw id is shown, e.g. 17 as "17";
                        // clicking passes that id to openUser.
                        Text(users.firstOrNull { u -> u.id == m.userId }?.name ?: m.userId.toString(), Modifier.clickable { openUser(m.userId) })
                        // switches the member between "admin" and "member"
                        TextButton({ go(null) { Remote.teamSetMember(it, team.id, m.userId, if (m.role == "admin") "member" else "admin") } }) { Text(m.role) }
                        TextButton({ removeMember = team to m }) { Text("Usuń") }
                    }
                }
                Row { TextButton({ addTo = team }) { Text("Dodaj członka") }; TextButton({ editTeam = team }) { Text("Edytuj") }; TextButton({ deleteTeam = team }) { Text("Usuń") } }
            }
        }
    }
    // The state is cleared before go runs, so the dialog closes whatever the remote call does.
    removeMember?.let { (team, m) -> ConfirmDeleteDialog(users.firstOrNull { u -> u.id == m.userId }?.name ?: m.userId.toString(), { removeMember = null }) { removeMember = null; go("Usunięto z zespołu") { Remote.teamRemoveMember(it, team.id, m.userId) } } }
    addTo?.let { team -> UserPickerDialog("Dodaj do ${team.name}", users, { addTo = null }) { u -> addTo = null; go("Dodano ${u.name}") { Remote.teamSetMember(it, team.id, u.id, "member") } } }
    // Keyed on team, so editing another team restarts the field from that team's name.
    editTeam?.let { team -> var name by remember(team) { mutableStateOf(team.name) }
        // Save stays disabled while the name is blank, and the name is trimmed before sending; a
        // rename passes no message to go.
        AlertDialog(onDismissRequest = { editTeam = null }, title = { Text(if (team.id == 0) "Nowy zespół" else "Edytuj zespół") }, text = { OutlinedTextField(name, { name = it }, label = { Text("Nazwa") }) },
            confirmButton = { TextButton({ editTeam = null; if (team.id == 0) go("Utworzono zespół") { Remote.teamCreate(it, name.trim()) } else go(null) { Remote.teamRename(it, team.id, name.trim()) } }, enabled = name.isNotBlank()) { Text("Zapisz") } }) }
    deleteTeam?.let { team -> ConfirmDeleteDialog(team.name, { deleteTeam = null }) { deleteTeam = null; go("Usunięto zespół") { Remote.teamDelete(it, team.id) } } }
}
