/*
 * Renders one row of the lazy task list by looking up the marker at the given index and deciding
 * whether the user may manage it. It then wraps the marker's row content in a swipe container
 * whose edit and delete actions write the marker into shared state.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class TasksScreenItemContent(
    private val items: List<Marker>,
    private val placesInlined: List<UserPlace>,
    private val editing: MutableState<Marker?>,
    private val removing: MutableState<Marker?>,
    private val ctx: Context,
    private val reload: MutableIntState,
    private val guiding: MutableState<Marker?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Managing is allowed for the user's own markers, or when the marker's place is among the
        // inlined places with teamAdmin set; a place that is not found counts as no.
        val canManage = m.mine || placesInlined.firstOrNull { it.id == m.placeId }?.teamAdmin == true
        SwipePlace(
            onEdit = remember(m) { { editing.value = m } },
            onDelete = remember(m) { { removing.value = m } },
            modifier = with(scope) { Modifier.animateItem() },
            canEdit = canManage,
        ) {
            MarkerRowContent(m, ctx, reload, editing, guiding)()
        }
    }
}
