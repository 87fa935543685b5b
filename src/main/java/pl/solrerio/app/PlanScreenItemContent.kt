/*
 * Renders one row of the plan list as a card for the stop at a given position in the filtered
 * stops, and wires the card's taps to the screen's shared Compose state. The state holders come in
 * through the constructor. Writes from the card's callbacks (opening a stop, picking a stop to
 * confirm, edit or share) are therefore seen by every other reader of the same holders. Dragging
 * goes through dragIdState and dragDyState: the drag handle modifier updates them, and this card
 * reads them to lift and move itself. Scrolling to an opened stop runs in the given coroutine
 * scope.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlanScreenItemContent(
    private val filteredStops: List<PlanStop>,
    private val dragIdState: MutableState<Int?>,
    private val dragDyState: MutableFloatState,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val day: MutableState<LocalDate?>,
    private val listState: LazyListState,
    private val openStopsId: MutableState<Int?>,
    private val stops: SnapshotStateList<PlanStop>,
    private val plan: MutableState<Plan?>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val removingId: MutableState<Int?>,
    private val hasTeam: Boolean,
    private val editingPurposeStopId: MutableState<Int?>,
    private val confirmStayingStopId: MutableState<Int?>,
    private val sharingStop: MutableState<PlanStop?>,
) {

    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        // index must be a valid position in filteredStops; any other value throws.
        val stop = filteredStops[index]
        // Only the card whose id matches the dragged id is lifted; while dragIdState is null, no
        // card is.
        val isDragging = dragIdState.value == stop.id

        // The dragged card is drawn above its neighbours, follows the finger and casts a shadow
        val modifier: Modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                // The state is read inside the graphicsLayer block, so finger moves update the
                // layer without recomposing the card; for example, a dragDyState of 40f shifts the
                // card 40 pixels down.
                translationY = if (isDragging) dragDyState.value else 0f
                // 1.03f scales the dragged card up by 3 percent in both directions.
                scaleX = if (isDragging) 1.03f else 1f
                scaleY = if (isDragging) 1.03f else 1f
            }
            .then(
                if (isDragging)
                    Modifier.shadow(
                        8.dp,
                        CardDefaults.shape
                    )
                else
                    Modifier
            )

        // Visited stops (visitedAt set) take the lowest surface container colour, so they differ
        // from unvisited ones.
        Card(
            modifier = modifier,
            colors = CardDefaults.cardColors(
                containerColor = if (stop.visitedAt != null)
                    MaterialTheme.colorScheme.surfaceContainerLowest
                else
                    MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            // The card's callbacks only write stop ids into the screen's state holders; the
            // confirm, edit and share flows react to those values.
            PlanStopCard(
                stop = stop,
                vExpanded = stop.vExpanded,
                onTick = {
                    stop.vExpanded = !stop.vExpanded
                },
                onOpenDetail = {
                    if (stop.vExpanded) {
                        // An expanded card is collapsed first; only a tap on a collapsed card
                        // toggles detail and scrolls.
                        stop.vExpanded = false
                    } else {
                        // Tapping the open stop closes it; tapping any other stop opens that one.
                        openStopsId.value = if (openStopsId.value == stop.id) null else stop.id
                        // A day that is already chosen is kept; stop.date is used only when day is
                        // null.
                        day.value = day.value.takeIf { it != null } ?: stop.date
                        // The position comes from the displayed filtered list; -1 means the stop is
                        // gone, so nothing scrolls.
                        val i = filteredStops.indexOfFirst { it.id == stop.id }
                        if (i >= 0) {
                            // animateScrollToItem suspends, so it runs in the screen's scope
                            // rather than in the click callback itself.
                            scope.launch { listState.animateScrollToItem(i) }
                        }
                    }
                },
                onMarkStaying = { confirmStayingStopId.value = stop.id },
                onEditPurpose = { editingPurposeStopId.value = stop.id },
                onShare = { sharingStop.value = stop },
                isBusy = busy.value,
                isRemoving = removingId.value == stop.id,
                persistVisit = hasTeam || stop.source != "ai",
                isDragging = isDragging,
                modifier = Modifier
                    .fillMaxWidth()
                    .stopDragHandleInCard(
                        stop = stop,
                        haptic = haptic,
                        dragIdState = dragIdState,
                        dragDyState = dragDyState,
                        stops = stops,
                        listState = listState,
                        plan = plan,
                        scope = scope,
                    ),
            )
        }
    }
}
