/*
 * Invoking sends Remote the inverse of the user's current disabled flag.
 */
package pl.solrerio.app

import android.content.Context

internal class ToggleDisabled(val context: Context, val user: AdminUser) : () -> Unit {
    override fun invoke() {
        Remote.adminDisable(context, user.id, !user.disabled)
    }
}
