/*
 * Renders one entry of a lazy user list as a UserCard and wires each card callback to a helper
 * function. The state lives outside the class in shared MutableState holders. The open holder
 * records which user id is expanded, and the purging, invite, renaming, deleting and transferring
 * holders go to the matching helpers. Callbacks are wrapped in remember, so recompositions reuse
 * them until their keys change.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class UsersScreenItemContent(
    private val items: List<AdminUser>,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val open: MutableState<Int?>,
    private val list: List<AdminUser>,
    private val teams: MutableState<List<AdminTeam>>,
    private val reload: MutableIntState,
    private val purging: MutableState<AdminUser?>,
    private val invite: MutableState<AdminUser?>,
    private val renaming: MutableState<AdminUser?>,
    private val deleting: MutableState<AdminUser?>,
    private val transferring: MutableState<AdminUser?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be within items; only the separate list reaches
        // the card content.
        val user = items[index]
        // open holds a single id, so at most one card shows as expanded at a time.
        val expanded = open.value == user.id
        val toggle = remember(user) { { openToggle(user, open) }
        }
        val content: @Composable () -> Unit = {
            userCardContent(user, list, coroutineScope, ctx, teams, reload)
        }
        val onPurge = remember(user) { { confirmPurge(user, purging) } }
        val onInvite = remember(coroutineScope, ctx, user) {
            { startInvite(coroutineScope, ctx, user, invite, reload) }
        }
        val onSendInvite = remember(coroutineScope, ctx, user) {
            { sendInvite(ctx, user, coroutineScope, reload) }
        }
        val onRename = remember(user) { { renameUser(user, renaming) } }
        val onDelete = remember(user) { { deleteUser(user, deleting) } }
        val onTransfer = remember(user) { { transferUser(user, transferring) } }
        val onInviteChanged = remember(user) { { selected: Boolean ->
            inviteChanged(user, invite, selected) }
        }
        // This is keyed without user because the lambda doesn't capture it; only the chosen team
        // reaches the helper.
        val onTeamChanged = remember(coroutineScope, ctx) { { newTeam: AdminTeam ->
            teamChanged(ctx, coroutineScope, reload, newTeam) }
        }
        // The card counts as protected when its user's name matches the name stored in Prefs.
        val protected = user.name == Prefs(ctx).userName
        val onAction = remember(coroutineScope, ctx, user) { { action: String, value: String ->
            userCardAction(ctx, user, coroutineScope, reload, action, value) }
        }

        UserCard(user, expanded, toggle, content, onPurge, onInvite, onSendInvite, onRename, onDelete, onTransfer, onInviteChanged, onTeamChanged, protected, onAction)
    }
}
