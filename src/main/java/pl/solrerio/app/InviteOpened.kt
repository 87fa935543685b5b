/*
 * Turns an opened invite into an InviteInfo for its user and stores it in the shared invite state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class InviteOpened(
    val user: AdminUser,
    val invite: MutableState<InviteInfo?>,
) : (OpenInvite) -> Unit {
    override fun invoke(i: OpenInvite) {
        val code = i.code
        val url = i.url
        // If the code or URL is missing, the state stays unchanged.
        if (code == null || url == null) return
        invite.value = InviteInfo(user.name, code, url, i.expiresAt)
    }
}
