/*
 * Builds the admin users screen's list by choosing, from the view state, a single server panel
 * item, a single teams panel item, or the user account rows. A wrapper around TeamsAdmin turns a
 * team pick into writes on the shared query, view, filter and selection states, so the list
 * builder next shows the users view filtered to that team. UserCard puts one account's body in a
 * full-width clickable card.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// List content of the users screen: the server panel, the teams panel, or the user accounts.
// The row states are forwarded unchanged to every user row.
private fun LazyListScope.usersListContent(
    users: List<AdminUser>?, view: MutableState<String>, scope: CoroutineScope, context: Context,
    teamsState: MutableState<List<AdminTeam>?>, usersState: MutableState<List<AdminUser>?>, query: MutableState<String>,
    filterTeamId: MutableState<Int?>, selectedTeamId: MutableState<Int?>, actState: MutableIntState,
    loadError: MutableState<String?>, rowStateA: MutableState<*>, rowStateB: MutableState<*>,
    rowStateC: MutableState<*>, rowStateD: MutableState<*>, rowStateE: MutableState<*>,
) {
    // The server and teams views return early, so nothing below is added. The empty-search case
    // falls through, and because the else branch then adds zero rows, only the no-match message
    // shows. Example: users = [] with query " ann " gives just the message quoting "ann".
    when {
        view.value == "server" -> {
            item { ServerAdmin() }
            return
        }

        view.value == "teams" -> {
            item {
                TeamsTab(view, scope, context, teamsState, usersState, query, filterTeamId, selectedTeamId, actState)
            }
            return
        }

        users != null && users.isEmpty() && query.value.isNotBlank() -> {
            item {
                Text(
                    "Brak kont pasujących do „${query.value.trim()}”.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    when {
        // The branch order lets a load error win over both the spinner and the rows, even while a
        // user list is still held.
        loadError.value != null -> item {
            Text("Nie udało się pobrać: ${loadError.value}", color = MaterialTheme.colorScheme.error,)
        }

        // Null users with no error shows a spinner. Rows are keyed by user id, so Compose keeps
        // each row's state when the list reorders.
        users == null -> item { CircularProgressIndicator() }

        else -> items(users, key = { it.id }) { user -> UserListItem(user, scope, context, filterTeamId, users, teamsState, actState, rowStateA, rowStateB, rowStateC, rowStateD, rowStateE,) }
    }
}

// Selecting a team clears the search and switches back to the users view.
@Composable
private fun TeamsTab(
    view: MutableState<String>, scope: CoroutineScope, context: Context,
    teamsState: MutableState<List<AdminTeam>?>, usersState: MutableState<List<AdminUser>?>, query: MutableState<String>,
    filterTeamId: MutableState<Int?>, selectedTeamId: MutableState<Int?>, actState: MutableIntState,
) {
    // The selection lambda is remembered per view state and the action lambda per scope and
    // context, so TeamsAdmin gets the same lambda instances across recompositions.
    TeamsAdmin(
        teamsState.value, usersState.value, remember(view) {
        { id: Int ->
                query.value = ""
                // After the search text is emptied, the view goes back to users and the chosen id
                // goes into both the list filter and the selection.
                view.value = "users"
                filterTeamId.value = id
                selectedTeamId.value = id
        }
    }, remember(scope, context) {
        { path: String?, block: (Context) -> Unit ->
                usersScreenAct(scope, context, actState, path, block)
        }
    },
    )
}

/**
 * limitPicker defaults to off and onLimit to a no-op, so callers without limit controls can leave
 * both out.
 */
@Composable
internal fun UserCard(
    user: AdminUser, selected: Boolean, onClick: () -> Unit, extraContent: @Composable () -> Unit, onShowSessions: () -> Unit,
    onForceLogout: () -> Unit, onResendVerification: () -> Unit,
    onSuspend: () -> Unit, onSuspendWithMessage: () -> Unit, onPromote: () -> Unit,
    onInvite: (OpenInvite) -> Unit, onCopyInvite: (OpenInvite) -> Unit,
    limitPicker: Boolean = false, onLimit: (String, Boolean) -> Unit = { _, _ -> },
) {
    // The whole card answers to onClick, and the same onClick also goes to the body together with
    // every other callback.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        UserCardBody(selected, user, extraContent, onInvite, onCopyInvite, onLimit, limitPicker, onForceLogout, onSuspend, onPromote, onResendVerification, onSuspendWithMessage, onShowSessions, onClick)
    }
}
