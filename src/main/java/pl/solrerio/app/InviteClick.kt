package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Requests an invite for the given user in [scope]. */
internal fun InviteClick(
    scope: CoroutineScope, context: Context, user: AdminUser,
    invite: MutableState<InviteInfo?>, reload: MutableIntState,
): () -> Unit = {
    scope.launch { inviteUser(context, user, invite, reload) }
}
