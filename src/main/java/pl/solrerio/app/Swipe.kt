package pl.solrerio.app

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlin.math.abs

/**
 * Fraction of the row width a drag must pass before it counts as a swipe.
 */
const val SWIPE_THRESHOLD = 0.45f

@Composable
fun rememberSafeSwipe(onSwipe: (SwipeToDismissBoxValue) -> Unit): Pair<SwipeToDismissBoxState, Modifier> {
    // The remembered confirm lambda must call the latest onSwipe, not the one from the first
    // composition.
    val currentOnSwipe by rememberUpdatedState(onSwipe)
    val width = remember { mutableIntStateOf(0) }
    // The confirm lambda is built before the state exists, so it reads the state's offset through
    // this slot.
    val holder = remember { arrayOfNulls<SwipeToDismissBoxState>(1) }
    // The box asks on every drag frame past the threshold, so one gesture reports once: the flag
    // is set by the report and cleared when the box settles back.
    val reported = remember { booleanArrayOf(false) }
    val state = rememberSwipeToDismissBoxState(
        // Only report a swipe once it travelled far enough; the box itself always snaps back.
        confirmValueChange = { value ->
            if (value != SwipeToDismissBoxValue.Settled) {
                val offset = holder[0]?.let {
                    // requireOffset throws until the first layout; that case counts as offset 0.
                    runCatching { abs(it.requireOffset()) }.getOrDefault(0f)
                } ?: 0f
                // While width is unknown (0), every swipe is reported. Otherwise the drag must
                // reach 40% of the width: at 1000 px, 400 px.
                if (width.intValue != 0 && offset < width.intValue * (SWIPE_THRESHOLD - 0.05f)) Unit
                else if (!reported[0]) { reported[0] = true; currentOnSwipe(value) }
            } else reported[0] = false
            false
        },
        positionalThreshold = { total -> total * SWIPE_THRESHOLD },
    )
    // Reassigned on every composition so the slot always holds the current state.
    holder[0] = state
    val haptic = LocalHapticFeedback.current
    // Vibrates once each time the drag crosses into a non-settled target.
    LaunchedEffect(state.targetValue) {
        if (state.targetValue != SwipeToDismissBoxValue.Settled) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    val modifier = Modifier.onSizeChanged { size ->
        width.intValue = size.width
    }
    return state to modifier
}
