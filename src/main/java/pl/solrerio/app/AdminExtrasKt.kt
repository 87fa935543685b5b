/*
 * Renders an admin list of team cards that expand to show members, with dialogs for creating or
 * renaming a team, deleting it, inviting accounts and removing a member. Each action builds a
 * pipe-separated command string and passes it to the caller's run function together with a
 * callback. Dialog state is cleared only inside that callback, so a dialog stays open until run
 * invokes it. Four nullable state holders decide which dialog shows and are set from buttons in
 * the card list, while card expansion is tracked separately by team id. Null teams or users lists
 * are treated as nothing to show or offer.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Lists the teams with their members, plus the dialogs for renaming, deleting,
// adding members and removing a member.
@Composable
fun TeamsAdmin(teams: List<AdminTeam>?, users: List<AdminUser>?, onSelect: (Int) -> Unit = {}, run: (String, (Context) -> Unit) -> Unit) {
    // Holds team ids rather than list positions, so open cards stay open when the list is reloaded
    // or reordered. An id is only added while its card is collapsed, so no id appears twice.
    val expandedTeams = remember { mutableStateListOf<Int>() }
    // Each of these four holders drives one dialog: a non-null value shows it, and resetting it to
    // null hides it.
    var editedTeam by remember { mutableStateOf<AdminTeam?>(null) }
    var deletedTeam by remember { mutableStateOf<AdminTeam?>(null) }
    var addMemberTeam by remember { mutableStateOf<AdminTeam?>(null) }
    var pendingRemoval by remember { mutableStateOf<Pair<AdminTeam, AdminTeamMember>?>(null) }

    // Removal needs both the team and the member, hence the pair. Confirming sends the team id,
    // then the user id; for example, team 4 and user 17 give "adelete|member|4|17|".
    pendingRemoval?.let { (team, member) ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            confirmButton = { TextButton({ run("adelete|member|${team.id}|${member.userId}|") { pendingRemoval = null } }) { Text("Usuń") } },
            dismissButton = { TextButton({ pendingRemoval = null }) { Text("Anuluj") } },
            title = { Text("Usunąć ${member.name} z zespołu ${team.name}?") },
            text = { Text("Osoba straci dostęp do wspólnych obiektów zespołu.") }
        )
    }

    editedTeam?.let { team ->
        val nameState = remember(team.id) { mutableStateOf(team.name) }
        // Input is cut to 60 characters. Uri.encode escapes characters such as '|' or '=', so the
        // name cannot split the command fields. A team with id 0 gets the creation title but the
        // same apatch command, with 0 as its id.
        AlertDialog(
            onDismissRequest = { editedTeam = null },
            properties = formDialog,
            title = { Text(if (team.id == 0) "Nowy zespół" else "Nazwa zespołu") },
            text = { OutlinedTextField(nameState.value, { nameState.value = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Nazwa") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { run("apatch|team|${team.id}|name=${Uri.encode(nameState.value)}") { editedTeam = null } }) { Text("Zapisz") } },
            dismissButton = { TextButton({ editedTeam = null }) { Text("Anuluj") } }
        )
    }

    // Only the team id is sent. The message shows the team's place count so the admin sees what
    // will be lost.
    deletedTeam?.let { team ->
        AlertDialog({ deletedTeam = null },
            title = { Text("Usunąć zespół ${team.name}?") },
            text = { Text("Członkowie zachowają swoje przejazdy i własne lokalizacje. Wspólne obiekty zespołu (${team.places}) i jego dokumentacja znikną.") },
            confirmButton = { TextButton({ run("adelete|team|${team.id}|") { deletedTeam = null } }) { Text("Usuń") } },
            dismissButton = { TextButton({ deletedTeam = null }) { Text("Anuluj") } })
    }

    // Only active accounts that are not in the team yet can be added.
    addMemberTeam?.let { team ->
        val candidates = (users ?: emptyList()).filter { u -> !u.disabled && team.members.none { it.userId == u.id } }
        // Candidates come from the team snapshot stored when the dialog opened. With users A
        // active, B disabled and C already a member, only A gets a button. A null users list leads
        // to the empty message.
        AlertDialog(
            { addMemberTeam = null },
            title = { Text("Dodaj do zespołu ${team.name}") },
            text = {
                if (candidates.isEmpty()) Text("Wszystkie konta już są w tym zespole.") else FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each invite closes the whole dialog through the callback, so adding several
                    // people means reopening it.
                    candidates.forEach { u -> OutlinedButton({ run("ainvite|${team.id}|${u.id}|") { addMemberTeam = null } }) { Text(u.name) } }
                }
            },
            confirmButton = { TextButton({ addMemberTeam = null }) { Text("Gotowe") } }
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A blank team with id 0 and no members opens the name dialog in creation mode.
        OutlinedButton(onClick = { editedTeam = AdminTeam(0, "", emptyList(), 0) }, Modifier.fillMaxWidth()) { Text("+ nowy zespół") }
        // The hint appears only for an empty, non-null list; null teams show nothing below the
        // button.
        if (teams?.isEmpty() == true) Text("Nie ma jeszcze zespołów. Zespół to wspólne obiekty, dokumentacja i komentarze kilku osób.", style = MaterialTheme.typography.bodySmall)
        teams?.forEach { team ->
            val expanded = expandedTeams.contains(team.id)
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { if (expanded) expandedTeams.remove(team.id) else expandedTeams.add(team.id) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(team.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // With 3 members and 5 places the header reads "osoby: 3 · obiekty: 5  ▾",
                        // and the arrow becomes ▴ while the card is expanded.
                        Text("osoby: ${team.members.size} · obiekty: ${team.places}  ${if (expanded) "▴" else "▾"}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    if (expanded) {
                        team.members.forEach { member ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(member.avatar, member.name, 26.dp, Modifier.padding(end = 8.dp))
                                // Admins get a star prefix and blocked accounts a suffix. Tapping
                                // the name passes the user id to onSelect.
                                Text("${if (member.role == "admin") "★ " else ""}${member.name}${if (member.disabled) " (zablokowane)" else ""}", Modifier.weight(1f).clickable { onSelect(member.userId) }.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary)
                                // Toggles the role: an admin is sent role=member, anyone else
                                // role=admin. The callback is empty because there is no dialog to
                                // close.
                                TextButton(onClick = { run("apatch|member|${team.id}|${member.userId}|role=${if (member.role == "admin") "member" else "admin"}") {} }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (member.role == "admin") "członek" else "admin") }
                                // Removal goes through the confirmation dialog instead of sending
                                // the command directly.
                                IconButton(onClick = { pendingRemoval = team to member }) { Text("✕") }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { addMemberTeam = team }) { Text("+ dodaj") }
                            TextButton(onClick = { editedTeam = team }) { Text("zmień nazwę") }
                            TextButton(onClick = { deletedTeam = team }) { Text("usuń zespół") }
                        }
                    }
                }
            }
        }
    }
}
