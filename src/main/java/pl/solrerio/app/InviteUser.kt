/*
 * Requests an invite on the IO dispatcher. On success it publishes the invite and increments the
 * reload counter. On failure it shows a long toast with the error message.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inviteUser(
    context: Context, user: AdminUser,
    invite: MutableState<InviteInfo?>, reload: MutableIntState,
) {
    val r = withContext(Dispatchers.IO) { requestInvite(context, user) }
    r.onSuccess { invite.value = it; reload.intValue++ }
        .onFailure { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
}
