package pl.solrerio.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Długie przytrzymanie: po pierwszym dotyku czeka longPressTimeoutMillis na
 * puszczenie; jeśli go nie było, daje wibrację, wywołuje akcję i pochłania
 * kolejne zdarzenia aż do puszczenia wszystkich palców.
 */
internal suspend fun PointerInputScope.moreTabLongPress(
    hf: HapticFeedback,
    act: State<() -> Unit>,
) {
    awaitPointerEventScope {
        // The Initial pass with requireUnconsumed = false sees the press even when a child has
        // already consumed it.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var settled = false
        // Czekaj max viewConfiguration.longPressTimeoutMillis na up.
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation(pass = PointerEventPass.Initial)
            // Set on cancellation too, so any early end counts as a short tap.
            settled = true
        }
        // Released before the timeout, so no vibration and no action.
        if (settled) return@awaitPointerEventScope
        hf.performHapticFeedback(HapticFeedbackType.LongPress)
        act.value()
        // Pochłoń zdarzenia aż do puszczenia wszystkich palców.
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Consumed in the Initial pass so children do not also treat this press as a click
            // after the action has run.
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    }
}
