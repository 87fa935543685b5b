/*
 * Function object that revokes an open invite by deleting it by id through usersScreenRun, with
 * the shared reload state, and shows a short toast from the completion block.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

internal class InviteRevokeHandler(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
) : (OpenInvite) -> Unit {
    override fun invoke(i: OpenInvite) {
        usersScreenRun(scope, ctx, reload, { Remote.adminDeleteInvite(ctx, i.id) }) {
            Toast.makeText(ctx, "Zaproszenie unieważnione", Toast.LENGTH_SHORT).show()
        }
    }
}
