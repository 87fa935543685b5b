/*
 * Starts aurora's animation to 1 with the given spec in the receiver scope, waits 500 ms, then
 * animates odin to 1 over 2600 ms and returns odin's result.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.playEggAnimation(
    odin: Animatable<Float, AnimationVector1D>,
    aurora: Animatable<Float, AnimationVector1D>,
    slow: TweenSpec<Float>
): AnimationResult<Float, AnimationVector1D> {
    // The launched job runs alongside the rest, so the returned result reflects only odin, and
    // aurora may still be moving afterwards.
    launch { aurora.animateTo(1f, slow) }
    delay(500)
    return odin.animateTo(1f, tween(2600))
}
