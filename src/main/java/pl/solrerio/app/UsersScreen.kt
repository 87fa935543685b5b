/*
 * Helpers for an admin users screen: coroutine runners, a composable user list, and wrappers for
 * transferring, deleting, purging and renaming accounts. The runners run a remote admin block on
 * Dispatchers.IO, show a long toast with the error message on failure, and then increment a shared
 * reload counter. Transfer summaries are built in a Ref holder by private functions. The internal
 * wrappers at the end create a fresh holder, seed it with a message or leave it empty, then return
 * its text or show it in a toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readUsers(state: MutableState<List<AdminUser>?>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readReloadCount(state: MutableIntState) = state.intValue

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>) = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInvite(state: MutableState<InviteInfo?>) = state.value

private fun readPendingUser(state: MutableState<AdminUser?>) = state.value

private fun readTransferUser(state: MutableState<AdminUser?>) = state.value

private fun readPurgeUser(state: MutableState<AdminUser?>) = state.value

private fun readRenameUser(state: MutableState<AdminUser?>) = state.value

private fun readTeams(state: MutableState<List<AdminTeam>>) = state.value

private fun readNameInput(state: MutableState<String>) = state.value

private fun readTransferTarget(state: MutableState<Int?>) = state.value

private fun readRenameInput(state: MutableState<String>) = state.value

private fun readTeamNameInput(state: MutableState<String>) = state.value

private fun readSelectedTeamId(state: MutableState<Int?>) = state.value

/** Uruchamia akcję admina (block) i przeładowuje listę. Wynik pokazuje toastem. */
private fun usersAct(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    reloadCount: MutableIntState,
    okMessage: String?,
    block: (Context) -> Unit,
) {
    // runCatching turns any exception from block into a failure result instead of letting it
    // escape the launched coroutine. After withContext returns, the toasts run in the scope's own
    // context rather than on IO.
    scope.launch {
        val result = withContext(Dispatchers.IO) { runCatching { block(context) } }
        result.onSuccess {
            if (okMessage != null) Toast.makeText(context, okMessage, Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(context, "Nie udało się: ${error.message}", Toast.LENGTH_LONG).show()
        }
        // The counter rises after success and failure alike, so an action that fails still
        // triggers the same reload path (3 becomes 4).
        reloadCount.intValue += 1
    }
}

/** Jak usersAct, ale po sukcesie wywołuje onOk zamiast pokazywać toast. */
internal fun usersScreenRun(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    reloadCount: MutableIntState,
    block: () -> Unit,
    onOk: () -> Unit = {},
) {
    // The block takes no Context here, so callers capture whatever they need in the lambda.
    scope.launch {
        val result = withContext(Dispatchers.IO) { runCatching { block() } }
        // onOk runs only on success. Its default does nothing, so a successful call shows no toast
        // unless the caller passes one.
        result.onSuccess { onOk() }.onFailure { error ->
            Toast.makeText(context, "Nie udało się: ${error.message}", Toast.LENGTH_LONG).show()
        }
        reloadCount.intValue += 1
    }
}

/**
 * This is a BoxScope extension, so it can only be called from a Box content lambda. listState goes
 * to the LazyColumn, and every other argument is forwarded unchanged to buildUsersList.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun BoxScope.pullToRefreshContent(
    listState: androidx.compose.foundation.lazy.LazyListState,
    query: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    all: List<AdminUser>,
    inviteState: MutableState<InviteInfo?>,
    selectedUser: MutableState<AdminUser?>,
    renameText: MutableState<String>,
    teamsState: MutableState<List<AdminTeam>>,
    selectedTeamId: MutableState<Int?>,
    reloadCount: MutableIntState,
    confirmBulk: MutableState<Boolean>,
    targetTeamId: MutableState<Int?>,
    purgeUser: MutableState<AdminUser?>,
    newTeamName: MutableState<String>,
    confirmPurge: MutableState<Boolean>,
    transferTarget: MutableState<Int?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = {
                    buildUsersList(all, query, scope, context, inviteState, selectedUser, renameText,
                        teamsState, selectedTeamId, reloadCount, confirmBulk, targetTeamId,
                        purgeUser, newTeamName, confirmPurge, transferTarget)
        },
    )
}

private fun readTargetTeamIdOrNull(state: MutableState<Int?>) = state.value

private fun transferAndDelete(
    teamId: Int?,
    context: Context,
    user: AdminUser,
    appendSummary: kotlin.jvm.internal.Ref.ObjectRef<String>,
) {
    // A null teamId skips the transfer and leaves the summary untouched. With a result of places 3
    // and tasks 5, the summary becomes "Przekazano: lokalizacje 3, zadania 5. ", and its trailing
    // space separates it from the archive sentence.
    if (teamId != null) {
        val t = Remote.adminTransfer(context, user.id, teamId)
        appendSummary.element =
            "Przekazano: lokalizacje ${t.optInt("places")}, zadania ${t.optInt("tasks")}. "
    }
    // The delete is reached only if the transfer returned normally. An exception from
    // adminTransfer aborts before the account is deleted.
    Remote.adminDeleteUser(context, user.id)
}

private fun showArchived(
    context: Context,
    appendSummary: kotlin.jvm.internal.Ref.ObjectRef<String>,
    user: AdminUser,
) {
    // The summary text is placed directly before the archive sentence, so an unseeded holder would
    // print its initial element first.
    Toast.makeText(
        context,
        "${appendSummary.element}Konto ${user.name} jest w archiwum (5 lat).",
        Toast.LENGTH_LONG,
    ).show()
}

/**
 * teamName is used only in the summary text; the transfer itself is addressed by teamId.
 */
private fun transferToTeam(
    context: Context,
    user: AdminUser,
    teamId: Int,
    places: List<Int>?,
    appendSummary: kotlin.jvm.internal.Ref.ObjectRef<String>,
    teamName: String,
) {
    // This overload also takes the chosen places (null: all). Its result adds team places and
    // photos to the counts in the summary.
    val t = Remote.adminTransfer(context, user.id, teamId, places)
    // This assigns rather than concatenates, replacing whatever text the holder had before.
    appendSummary.element =
        "Przekazano na $teamName: lokalizacje ${t.optInt("places")}, " +
            "obiekty zespołu ${t.optInt("team_places")}, zadania ${t.optInt("tasks")}, " +
            "zdjęcia ${t.optInt("photos")}"
}

private fun showTransferResult(
    context: Context,
    appendSummary: kotlin.jvm.internal.Ref.ObjectRef<String>,
) {
    Toast.makeText(
        context,
        appendSummary.element,
        Toast.LENGTH_LONG,
    ).show()
}

internal fun usersScreenPurgeUser(
    context: Context,
    user: AdminUser,
) {
    Remote.adminPurgeUser(context, user.id)
}

internal fun usersScreenRenameAction(
    context: Context,
    user: AdminUser,
    name: String,
) {
    // The rename must succeed, and its exception propagates to the caller. A failure in refreshMe
    // is swallowed so that a completed rename is not reported as failed.
    Remote.adminRename(context, user.id, name)
    runCatching { Remote.refreshMe(context) }
}

// Wersje powyższych dla UsersScreen: tekst podsumowania zwracany zamiast zapisywany w Ref.

internal fun usersScreenTransferAction(to: Int?, context: Context, user: AdminUser): String =
    kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = ""; transferAndDelete(to, context, user, this) }.element

/**
 * The given message becomes the holder's text, so it appears before the archive sentence in the
 * same toast.
 */
internal fun usersScreenShowArchived(context: Context, message: String, user: AdminUser) =
    showArchived(context, kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = message }, user)

/**
 * The holder is seeded empty and then overwritten by transferToTeam. If the transfer throws, the
 * exception propagates and no text is returned.
 */
internal fun usersScreenTransferItems(context: Context, user: AdminUser, to: Int, places: List<Int>?, toName: String): String =
    kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = ""; transferToTeam(context, user, to, places, this, toName) }.element

/**
 * The message is shown as-is in a long toast, wrapped only because showTransferResult reads from a
 * Ref holder.
 */
internal fun usersScreenShowMessage(context: Context, message: String) =
    showTransferResult(context, kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = message })
