package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

/**
 * Each click passes a new toggle for this user to usersScreenRun.
 */
internal fun ToggleDisabledClick(
    context: Context, user: AdminUser, scope: CoroutineScope, reload: MutableIntState,
): () -> Unit = {
    usersScreenRun(scope, context, reload, ToggleDisabled(context, user))
}
