/*
 * Watches pointer events in an endless loop, pairing each press with its release. A release counts
 * as a tap only if the pointer stayed within touch slop, was unconsumed and lasted under 400 ms. A
 * tap calls endSaga while sagaState is true and otherwise toggles showText. The loop ends only
 * when the pointer input scope is cancelled.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import kotlinx.coroutines.CoroutineScope

suspend fun PointerInputScope.handleEggTaps(
    sagaState: MutableState<Boolean>,
    scope: CoroutineScope,
    odin: Animatable<Float, AnimationVector1D>,
    onEggDone: () -> Unit,
    pl: Animatable<Float, AnimationVector1D>,
    skal: Animatable<Float, AnimationVector1D>,
    aurora: Animatable<Float, AnimationVector1D>,
    shown: MutableIntState,
    showText: MutableState<Boolean>
) {
    awaitPointerEventScope {
        var down: PointerInputChange?
        var start = Offset.Zero
        var startTime = 0L
        var movedTooMuch = false
        while (true) {
            down = null
            while (down == null) {
                // The Final pass sees events after other handlers, so isConsumed at release
                // reflects their consumption.
                val ev = awaitPointerEvent(PointerEventPass.Final)
                // Presses count even if already consumed; only the release is checked for
                // consumption.
                down = ev.changes.firstOrNull { it.changedToDownIgnoreConsumed() }
            }
            start = down.position
            startTime = down.uptimeMillis
            movedTooMuch = false
            while (true) {
                val ev = awaitPointerEvent(PointerEventPass.Final)
                // An event with no changes abandons this press without a tap.
                val c = ev.changes.firstOrNull() ?: break
                val d = c.position - start
                // Once set, movedTooMuch stays true for this press even if the pointer returns
                // near start.
                if (d.getDistance() > viewConfiguration.touchSlop) movedTooMuch = true
                if (!c.pressed) {
                    // Only a short, unmoved and unconsumed tap counts
                    if (!movedTooMuch && c.isConsumed.not() && (c.uptimeMillis - startTime) < 400L) {
                        if (sagaState.value) {
                            endSaga(scope, odin, onEggDone, pl, skal, aurora, sagaState, shown, showText)
                        } else {
                            showText.value = !showText.value
                        }
                    }
                    // Every release ends tracking, tap or not, and the outer loop waits for the
                    // next press.
                    break
                }
            }
        }
    }
}
