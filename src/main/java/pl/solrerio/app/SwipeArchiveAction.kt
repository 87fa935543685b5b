/*
 * A swipe callback that calls setArchived with the opposite of showArchived: true while
 * showArchived is false, and false while it is true.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class SwipeArchiveAction(
    private val row: TripRow,
    private val showArchived: MutableState<Boolean>,
    private val hidden: SnapshotStateList<String>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // showArchived is read when the swipe fires, not when the action is built, so the flag
        // follows the current toggle.
        setArchived(hidden, ctx, scope, snackbar, reload, row, !showArchived.value)
    }
}
