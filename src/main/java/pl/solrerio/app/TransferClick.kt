/*
 * On click, stores its user in the shared transferring state, marking it pending.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class TransferClick(
    val user: AdminUser,
    val transferring: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        transferring.value = user
    }
}
