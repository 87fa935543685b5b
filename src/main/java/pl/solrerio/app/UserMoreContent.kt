/*
 * Composable wrapper that renders UserMore for one user with the current team list and an action
 * lambda forwarding a nullable string and a context callback to usersScreenAct, along with the
 * stored scope, context and reload state.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

internal class UserMoreContent(
    private val user: AdminUser,
    private val list: List<AdminUser>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val teams: MutableState<List<AdminTeam>>,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Remembered so UserMore gets the same lambda instance across recompositions while scope
        // and ctx stay unchanged.
        val act = remember(scope, ctx) {
            { s: String?, b: (Context) -> Unit -> usersScreenAct(scope, ctx, reload, s, b) }
        }
        UserMore(
            user, list, teams.value, act
        )
    }
}
