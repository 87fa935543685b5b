/*
 * Click action that marks its user as the one pending purge.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class PurgeAction(
    private val user: AdminUser,
    private val purging: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() { purging.value = user }
}
