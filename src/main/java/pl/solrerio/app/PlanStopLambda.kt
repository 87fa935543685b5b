/*
 * Renders the content of one day-plan stop card and handles its interactions, reading and writing
 * Compose state holders that the caller passes in. A long-press drag on the handle reorders the
 * shared stops list while the finger moves, using dragIdState and dragDyState as the running drag
 * state. A click on the header adds or removes the stop's id in openStopsState, which drives both
 * the summary line and the expandable details below. The on-site and delete buttons act only
 * through OnSite.start or by putting the stop into removingState.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one stop plus the caller's shared state; the card body is drawn by calling the instance
 * through its invoke operator inside a composable.
 */
internal class PlanStopLambda(
    private val stop: PlanStop,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val dayState: androidx.compose.runtime.MutableState<String>,
    private val listState: LazyListState,
    private val openStopsState: androidx.compose.runtime.MutableState<Set<Int>>,
    private val dragIdState: androidx.compose.runtime.MutableState<Int?>,
    private val dragDyState: MutableFloatState,
    private val stops: SnapshotStateList<PlanStop>,
    private val planState: androidx.compose.runtime.MutableState<DayPlan?>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val removingState: androidx.compose.runtime.MutableState<PlanStop?>,
    private val hasTeam: Boolean,
    private val editPurposeState: androidx.compose.runtime.MutableState<PlanStop?>,
    private val stayingState: androidx.compose.runtime.MutableState<PlanStop?>,
    private val sharingState: androidx.compose.runtime.MutableState<PlanStop?>
) {
    // Treść karty przystanku; zakres karty nie jest używany.
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(start = 6.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Górny wiersz: uchwyt | NAZWA+czas | jestem u klienta | usuń.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .pointerInput(stop.id) {
                            // The gesture detector is keyed on stop.id, so it restarts only when
                            // the card shows a different stop, not on every recomposition.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    dragIdState.value = stop.id
                                    dragDyState.floatValue = 0f
                                },
                                onDrag = { change, drag ->
                                    change.consume()
                                    dragDyState.floatValue += drag.y
                                    val step = listState.layoutInfo.let { info ->
                                        val item = info.visibleItemsInfo
                                            .firstOrNull { it.index == listState.firstVisibleItemIndex }
                                        // The row height used as the drag step is the size of the
                                        // first visible list item, with 150 used when no positive
                                        // size is found. A positive size implies the item exists,
                                        // so the !! cannot fail here.
                                        if ((item?.size ?: 0) > 0) item!!.size else 150
                                    }
                                    val idx = stops.indexOfFirst { it.id == dragIdState.value }
                                    if (idx >= 0) {
                                        // toInt truncates toward zero, so a row moves only after a
                                        // full step of travel. For example, with step 150 and dy
                                        // 320, nd is 2, while dy -140 gives nd 0.
                                        val nd = (dragDyState.floatValue / step).toInt()
                                        // Clamping keeps the target inside the list. The list is
                                        // non-empty here because idx was found.
                                        val want = (idx + nd).coerceIn(0, stops.size - 1)
                                        // When the target is clamped to the current index at
                                        // either end, nothing moves and dy keeps adding up.
                                        if (want != idx) {
                                            val moved = stops.removeAt(idx)
                                            stops.add(want, moved)
                                            // Taking the moved distance off dy keeps only the
                                            // leftover offset. In the example, idx 1 moves to 3
                                            // and dy becomes 320 - 2*150 = 20, so the next move
                                            // needs another full step.
                                            dragDyState.floatValue -= (want - idx) * step
                                        }
                                    }
                                },
                                onDragEnd = {
                                    dragIdState.value = null; dragDyState.floatValue = 0f
                                },
                                onDragCancel = { dragIdState.value = null; dragDyState.floatValue = 0f }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) { Ic(R.drawable.ic_drag, 26.dp, MaterialTheme.colorScheme.onSurfaceVariant, "Przeciągnij") }
                // <details> w HTML-u: klik na nazwę zwija/wypełnia szczegóły pod nagłówkiem.
                Column(
                    modifier = Modifier.weight(1f).clickable {
                        // A new Set is assigned rather than changed in place, so the state holder
                        // sees a new value and triggers recomposition. Clicking an open stop
                        // closes it, and clicking a closed one opens it.
                        openStopsState.value = openStopsState.value.let {
                            if (stop.id in it) it - stop.id else it + stop.id
                        }
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Visited stops show a check icon in front of the name, and unvisited stops
                    // show the name alone.
                    if (stop.visitedAt != null) IcText(
                        Icons.Filled.CheckCircle, stop.name,
                        style = MaterialTheme.typography.titleMedium,
                        weight = FontWeight.SemiBold,
                        iconSize = 20.dp
                    ) else Text(
                        stop.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The visited-time pill appears only when visitedAt is set.
                    if (stop.visitedAt != null) Surface(
                        modifier = Modifier.padding(vertical = 2.dp),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ) {
                        Text(
                            "odwiedzono ${hm(stop.visitedAt)}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val line = buildString {
                            // Builds the summary line from arrive–leave. The wait is added only
                            // when it is at least 1 minute and is truncated, so 1.9 shows as 1.
                            append("${hm(stop.arrive)}" + "–" + "${hm(stop.leave)}")
                            if (stop.waitMin >= 1) append(" (czekanie ${stop.waitMin.toInt()} min)")
                            // The leg distance is shown only when positive and is rounded to whole
                            // kilometres by "%.0f", so 12.6 becomes 13.
                            if (stop.legKm > 0) append(" · dojazd ${"%.0f".format(PL, stop.legKm)} km, ${dur(stop.legMin)}")
                            // The purpose appears here only while the card is collapsed, because
                            // the expanded section shows it on its own "Cel" line.
                            if (stop.purpose.isNotBlank() && stop.id !in openStopsState.value) append(" · ${stop.purpose}")
                        }
                        // The line turns the error colour when the stop is late and is cut off at
                        // two lines.
                        Text(
                            line,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (stop.late) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2
                        )
                        // The arrow's state follows the same open-set check as the expanded
                        // section.
                        ExpandArrow(
                            expanded = stop.id in openStopsState.value,
                            modifier = Modifier.padding(start = 4.dp).size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Late stops also get a warning that names the fixed time stop.fixed.
                    if (stop.late) Text(
                        "Nie zdążysz na ${stop.fixed} – przesuń wcześniej albo „Trasa sugerowana”",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // „jestem u klienta”
                val au = OnSite.current(ctx)
                // The on-site button is hidden only when an on-site session exists for this stop's
                // placeId. It is shown when there is no session or when the session is for another
                // place.
                if (au == null || au.id != stop.placeId) {
                    IconButton({
                        OnSite.start(ctx, stop)
                    }) { Ic(R.drawable.ic_place, 26.dp, MaterialTheme.colorScheme.primary, "Jestem u klienta") }
                }
                IconButton({
                    // Only stores the stop in removingState. Nothing is removed from the list
                    // here.
                    removingState.value = stop
                }) { Ic(R.drawable.ic_trash, 26.dp, MaterialTheme.colorScheme.error, "Usuń") }
            }

            // Zespół: gdzie są partnerzy przy tym przystanku.
            for (pa in stop.partners) {
                // Partner status is chosen in priority order: an arrival time first, then a live
                // ETA, then a planned ETA, and otherwise "no estimate". The 48dp start padding
                // matches the width of the drag handle so the text lines up under the name.
                IconLine(
                    listOf(
                        Seg(
                            R.drawable.ic_group,
                            pa.name + ": " + when {
                                pa.arrivedAt != null -> "na miejscu od ${hm(pa.arrivedAt)}"
                                pa.eta != null && pa.live -> "w drodze, będzie ok. ${hm(pa.eta)}"
                                pa.eta != null -> "z planu ok. ${hm(pa.eta)}"
                                else -> "brak szacunku"
                            }
                        )
                    ),
                    Modifier.padding(start = 48.dp),
                    MaterialTheme.typography.bodyMedium,
                    MaterialTheme.colorScheme.primary
                )
            }
            // Shown only while this stop's id is in the open set.
            SmoothExpand(visible = stop.id in openStopsState.value) {
                Column(
                    modifier = Modifier.padding(start = 48.dp, top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    IconLine(
                        listOf(Seg(R.drawable.ic_flag, "Cel: ${stop.purpose.ifBlank { "—" }}")),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Recordings are shown only for a positive visitId.
                    if (stop.visitId > 0) Recordings(stop.visitId, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.onSurface)
                    // An unvisited stop always reads "to be rated after the visit", whatever
                    // outcome holds. A visited stop with a blank outcome reads "not rated".
                    IconLine(
                        listOf(Seg(R.drawable.ic_notes, "Ocena wizyty: ${if (stop.visitedAt != null) stop.outcome.ifBlank { "nie oceniono" } else "do oceny po wizycie"}")),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The pause is listed only when it is at least 1 minute, truncated to whole
                    // minutes. The non-breaking space keeps "min" on the same line as the word
                    // that follows.
                    if (stop.pauseAfterMin >= 1) IconLine(
                        listOf(
                            Seg(
                                R.drawable.ic_coffee,
                                "przerwa ${stop.pauseAfterMin.toInt()} min\u00a0po wizycie"
                            )
                        ),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
