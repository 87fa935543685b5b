/*
 * Renders the row of action chips for one plan stop. The class only holds references to state
 * owned by the plan screen. Each chip's click hands the stop, plus the state that action needs, to
 * a top-level action function, so any effect shows up through those MutableState and
 * SnapshotStateList objects rather than as a return value. Chip selection is read straight from
 * the stop's fields on each recomposition.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class PlanStopChips(
    private val stop: PlanStop,
    private val context: Context,
    private val scope: CoroutineScope,
    private val day: MutableState<String>,
    private val hasTeam: Boolean,
    private val editPurpose: MutableState<PlanStop?>,
    private val busy: MutableState<Boolean>,
    private val stops: SnapshotStateList<PlanStop>,
    private val plan: MutableState<DayPlan?>,
    private val error: MutableState<String?>,
    private val staying: MutableState<PlanStop?>,
    private val sharing: MutableState<PlanStop?>,
) {

    // Horizontally scrollable row of action chips shown under an expanded stop
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The start padding indents the chips under the stop. The horizontal scroll lets chips
        // that overflow the width stay reachable, and rememberScrollState keeps the scroll offset
        // across recompositions.
        Row(Modifier.padding(start = 42.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(selected = stop.purpose.isNotBlank(), onClick = { purposeAction(stop, editPurpose) }, label = { purposeLabel(stop) }, leadingIcon = ComposableSingletonsPlanScreen.purposeChipIcon)
            // The chip shows as selected while the stop has a fixed time, and only then gets a
            // trailing icon. Both the click and the trailing icon receive the busy flag, the stop
            // list, the plan and the error state, so they can update the screen.
            FilterChip(selected = stop.fixed != null, onClick = { fixedAction(stop, context, scope, busy, stops, plan, error, day) }, label = { fixedLabel(stop) }, leadingIcon = ComposableSingletonsPlanScreen.fixedTimeChipIcon, trailingIcon = if (stop.fixed != null) { { fixedTrailing(scope, context, day, stop, busy, stops, plan, error) } } else null)
            // With selected hard-coded to false, this chip never shows a selected look, whatever
            // the stop's state.
            FilterChip(selected = false, onClick = { stayingAction(stop, staying) }, label = { -> stayingLabel(stop) }, leadingIcon = ComposableSingletonsPlanScreen.stayChipIcon)
            // The sharing chip is omitted entirely when hasTeam is false; otherwise its selection
            // follows stop.shared.
            if (hasTeam) FilterChip(selected = stop.shared, onClick = { sharingAction(stop, sharing) }, label = { -> sharedLabel(stop) }, leadingIcon = ComposableSingletonsPlanScreen.sharedChipIcon)
            // Always the last chip, keyed only by the stop's placeId.
            PlanOfflineChip(stop.placeId)
        }
    }
}
