/*
 * On click, stores its user in the shared renaming state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class RenameClick(
    val user: AdminUser,
    val renaming: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = user
    }
}
