/*
 * Starts a restore by setting the busy flag synchronously, then launching the suspend restore in
 * the supplied scope, which clears the flag once the restore returns.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RestoreTrashItemStart(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val item: TrashItem,
    private val items: MutableState<List<TrashItem>?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the flag is already true when invoke returns.
        busy.value = true
        scope.launch { RestoreTrashItemLambda(ctx, item, busy, items).invoke() }
    }
}
