/*
 * Marks a trash item as pending purge by storing it into the shared purging state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

class PurgeTrashItemAction(
    private val item: TrashItem,
    private val purging: MutableState<TrashItem?>,
) : () -> Unit {
    override fun invoke() {
        purging.value = item
    }
}
