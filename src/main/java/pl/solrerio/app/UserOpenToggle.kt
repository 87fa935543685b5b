/*
 * Toggles the open row: stores this user's id, or null when it is already open.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class UserOpenToggle(
    private val user: AdminUser,
    private val open: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        open.value = if (open.value == user.id) null else user.id
    }
}
