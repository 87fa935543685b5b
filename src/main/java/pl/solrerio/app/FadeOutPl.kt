/*
 * Fades pl to 0 over 400 ms, suspending until the animation stops.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeOutPl(pl: Animatable<Float, AnimationVector1D>) {
    pl.animateTo(0f, tween(400))
}
