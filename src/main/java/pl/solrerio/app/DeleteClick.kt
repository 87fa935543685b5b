/*
 * On click, stores its user in the shared deleting state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class DeleteClick(
    val user: AdminUser,
    val deleting: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = user
    }
}
