/*
 * Asks Remote for the user's invite and captures any throwable as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal fun requestInvite(context: Context, user: AdminUser): Result<InviteInfo> =
    runCatching { Remote.adminInvite(context, user.id) }
