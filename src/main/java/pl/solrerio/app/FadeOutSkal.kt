/*
 * Fades skal to 0 over 400 ms, suspending until the animation stops.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeOutSkal(skal: Animatable<Float, AnimationVector1D>) {
    skal.animateTo(0f, tween(400))
}
