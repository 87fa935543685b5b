/*
 * Fetches the accounts and teams for the Users screen, runs admin team commands written as
 * pipe-separated strings, and builds the account rows shown in the list. usersScreenAct hands
 * usersScreenRun a single lambda that first sends the optional command through teamCommand and
 * then runs the caller's block, so the team change always comes before the block. The list builder
 * only reads state; each card's callbacks write into the MutableState holders that the caller
 * passes in.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Pobieranie i akcje ekranu Użytkownicy.

internal fun usersScreenFetchUsers(ctx: Context): List<AdminUser> = loadAdminUsers(ctx).getOrThrow()

/**
 * The users fetch turns a failed load into a thrown exception through getOrThrow, while this one
 * returns whatever Remote.adminTeams gives.
 */
internal fun usersScreenFetchTeams(ctx: Context): List<AdminTeam> = Remote.adminTeams(ctx)

/**
 * Akcja admina w tle: polecenie zespołu [cmd] (jeśli jest), potem [block]; na koniec odświeżenie
 * listy, błąd w toaście. Polecenia: „ainvite|zespół|konto|” (dodaj członka),
 * „apatch|team|id|name=…” (id 0: nowy zespół), „apatch|member|zespół|konto|role=…”,
 * „adelete|team|id|”, „adelete|member|zespół|konto|”.
 */
internal fun usersScreenAct(scope: CoroutineScope, ctx: Context, reload: MutableIntState, cmd: String?, block: (Context) -> Unit) =
    usersScreenRun(scope, ctx, reload, { cmd?.let { teamCommand(ctx, it) }; block(ctx) })

private fun teamCommand(ctx: Context, cmd: String) {
    // Commands end with '|', so the split leaves an empty last field: "adelete|team|5|" gives
    // [adelete, team, 5, ""]. The ids sit at fixed indexes, and toInt throws NumberFormatException
    // on a malformed one.
    val p = cmd.split('|')
    // Only the last field carries a value: the text after its first '=' is URL-decoded, so
    // "name=Sad%20P" gives "Sad P". It is empty when there is no '='.
    val arg = p.last().substringAfter('=', "").let { Uri.decode(it) }
    // ainvite has no sub-kind, so it is checked before the two-field key. It adds account p[2] to
    // team p[1] with the fixed role "member".
    if (p[0] == "ainvite") return Remote.teamSetMember(ctx, p[1].toInt(), p[2].toInt(), "member")
    // A command with only one field fails here with IndexOutOfBoundsException. Team names are
    // trimmed, but roles are passed exactly as decoded.
    when ("${p[0]}|${p[1]}") {
        "apatch|team" -> if (p[2].toInt() == 0) Remote.teamCreate(ctx, arg.trim()) else Remote.teamRename(ctx, p[2].toInt(), arg.trim())
        "apatch|member" -> Remote.teamSetMember(ctx, p[2].toInt(), p[3].toInt(), arg)
        "adelete|team" -> Remote.teamDelete(ctx, p[2].toInt())
        "adelete|member" -> Remote.teamRemoveMember(ctx, p[2].toInt(), p[3].toInt())
        else -> throw IllegalArgumentException(cmd)
    }
}

/** Wiersze listy kont (starszy układ ekranu): konta pasujące do wyszukiwania i wybranego zespołu. */
internal fun LazyListScope.buildUsersList(
    all: List<AdminUser>, query: MutableState<String>, scope: CoroutineScope, context: Context,
    inviteState: MutableState<InviteInfo?>, selectedUser: MutableState<AdminUser?>, renameText: MutableState<String>,
    teamsState: MutableState<List<AdminTeam>>, selectedTeamId: MutableState<Int?>, reloadCount: MutableIntState,
    confirmBulk: MutableState<Boolean>, targetTeamId: MutableState<Int?>, purgeUser: MutableState<AdminUser?>,
    newTeamName: MutableState<String>, confirmPurge: MutableState<Boolean>, transferTarget: MutableState<Int?>,
) {
    // A null selection and an id missing from the loaded teams both leave team null, which turns
    // the team filter off instead of emptying the list.
    val team = teamsState.value.firstOrNull { it.id == selectedTeamId.value }
    // The name test is a case-insensitive substring match on the trimmed query, so " an " matches
    // "Anna". A blank query matches every account.
    val shown = all.filter { u ->
        (query.value.isBlank() || u.name.contains(query.value.trim(), ignoreCase = true)) &&
            (team == null || team.members.any { it.userId == u.id })
    }
    // Lazy list keys must be unique, so the ids in all must not repeat.
    items(shown, key = { it.id }) { user ->
        UserCard(user, onRefresh = { reloadCount.intValue++ }, onInvite = { inviteState.value = it },
            onRename = { selectedUser.value = user; renameText.value = user.name },
            onDelete = { selectedUser.value = user; confirmBulk.value = true },
            onTransfer = { selectedUser.value = user; transferTarget.value = null },
            onPurge = { purgeUser.value = user; confirmPurge.value = true })
    }
}
