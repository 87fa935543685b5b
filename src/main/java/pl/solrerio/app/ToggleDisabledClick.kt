package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

/**
 * Each click passes a new toggle for this user to runUsersAction.
 */
internal fun ToggleDisabledClick(
    context: Context, user: AdminUser, scope: CoroutineScope, reload: MutableIntState,
): () -> Unit = {
    runUsersAction(scope, context, reload, ToggleDisabled(context, user))
}
