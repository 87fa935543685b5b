/*
 * Draws one place row in a lazy list. It takes the place at the given index and wraps it in a
 * swipe container. Swiping to edit or delete stores that place in the shared editing or deleting
 * state. Editing is offered only when the place's canEdit flag allows it, and all other parameters
 * go unchanged to the row content.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.PlaceItem(
    index: Int,
    items: List<pl.solrerio.app.UserPlace>,
    ctx: Context,
    editing: MutableState<pl.solrerio.app.UserPlace?>,
    deleting: MutableState<pl.solrerio.app.UserPlace?>,
    site: pl.solrerio.app.DocPlace?,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    pinned: MutableState<List<Int>>,
    menuFor: MutableState<Int?>,
    expanded: MutableState<Int?>,
    here: android.location.Location?,
    wx: MutableState<Map<Int, Triple<Int, Boolean, Int>>>,
    prefs: pl.solrerio.app.Prefs,
    all: List<pl.solrerio.app.UserPlace>,
    list: List<pl.solrerio.app.UserPlace>,
    onShow: ((Double, Double) -> Unit)?,
    onMapTask: ((Double, Double, String) -> Unit)?,
    reload: androidx.compose.runtime.MutableIntState
) {
    // The index must be inside items, or the lookup throws.
    val p = items[index]

    // Remembered per place, so the lambda stays the same object when the same item recomposes.
    val editAction = remember(p) { { editing.value = p } }
    val deleteAction = remember(p, ctx) {
        {
            deleting.value = p
        }
    }

    // A null placementSpec turns off the move animation while keeping the item's fade animations.
    SwipePlace(
        onEdit = editAction,
        onDelete = deleteAction,
        canEdit = p.canEdit,
        modifier = Modifier.animateItem(placementSpec = null),
        content = {
            PlaceSwipeContent(
                site, p, haptic, pinned, menuFor, expanded, here,
                ctx, wx, prefs, all, list, onShow, onMapTask, reload
            )
        }
    )
}
