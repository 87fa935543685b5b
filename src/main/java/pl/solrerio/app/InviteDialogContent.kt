/*
 * Lays out an invite in a centered column: a Polish instruction line, the QR bitmap on a white
 * rounded tile, the code in bold monospace, and a line saying the invite is single-use, with its
 * expiry. The composable only reads the given InviteInfo and bitmap and keeps no state of its own.
 * The setters that follow each write one value into the state holder passed to them, and only
 * holders read during composition trigger recomposition. The private ones can be called only from
 * within this file.
 */
package pl.solrerio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Body of the invite dialog's content (the QR image, the code and the expiry line),
// followed by small helpers that write a value into a state holder.

@Composable
private fun InviteDialogContent(info: InviteInfo, bitmap: ImageBitmap) {
    // spacedBy(10.dp) puts 10 dp between each pair of the four children, with none before the
    // first or after the last.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "W aplikacji drugiej osoby: Ustawienia → Dołącz z zaproszenia → Skanuj kod QR.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The modifier order matters: the clip comes first, so the white background and the 8 dp
        // padding fall inside the rounded corners, and the tile is 256 dp square (240 + 2 × 8)
        // with a white border around the code under any theme.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(8.dp),
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = "Kod QR zaproszenia",
                modifier = Modifier.size(240.dp),
            )
        }
        // Wrapping the text lets the user select and copy the code by hand.
        SelectionContainer {
            Text(
                info.code,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // A null expiresAt prints "?" in place of a date; otherwise the fmtDay and fmtTime results
        // are joined by a single space.
        Text(
            "Jednorazowe, ważne do ${info.expiresAt?.let { fmtDay(it) + " " + fmtTime(it) } ?: "?"}.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The whole list is replaced in one write, so readers see either the old list or the new one.
 */
private fun setUsers(state: MutableState<List<AdminUser>>, list: List<AdminUser>) { state.value = list }
private fun setSearchQuery(state: MutableState<String>, s: String) { state.value = s }
/**
 * Writing intValue on a MutableIntState stores the Int without boxing it.
 */
fun setSelectedTab(state: MutableIntState, i: Int) { state.intValue = i }
fun setInviteInfo(state: MutableState<InviteInfo?>, info: InviteInfo?) { state.value = info }
/**
 * These AdminUser setters accept null, which clears the held user.
 */
fun setSelectedUser(state: MutableState<AdminUser?>, user: AdminUser?) { state.value = user }
fun setEditedUser(state: MutableState<AdminUser?>, user: AdminUser?) { state.value = user }
fun setDeletedUser(state: MutableState<AdminUser?>, user: AdminUser?) { state.value = user }
fun setResetUser(state: MutableState<AdminUser?>, user: AdminUser?) { state.value = user }
private fun setTeams(state: MutableState<List<AdminTeam>>, list: List<AdminTeam>) { state.value = list }
private fun setTeamFilter(state: MutableState<String>, s: String) { state.value = s }
fun setTeamId(state: MutableState<Int?>, id: Int?) { state.value = id }
private fun setNewUserName(state: MutableState<String>, s: String) { state.value = s }
private fun setNewUserEmail(state: MutableState<String>, s: String) { state.value = s }
private fun setSelectedTeamId(state: MutableState<Int?>, id: Int?) { state.value = id }
private fun setPendingTeamId(state: MutableState<Int?>, id: Int?) { state.value = id }
private fun setNameValue(state: MutableState<String>, s: String) { state.value = s }
