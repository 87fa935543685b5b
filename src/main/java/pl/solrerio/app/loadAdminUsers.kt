/*
 * Fetches admin users through Remote and returns any thrown exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun loadAdminUsers(context: Context): Result<List<AdminUser>> = runCatching {
    Remote.adminUsers(context)
}
