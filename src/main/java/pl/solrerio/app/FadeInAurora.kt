/*
 * Suspends while the aurora animatable animates to 0 over 1200 ms, fading it out.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeOutAurora(aurora: Animatable<Float, AnimationVector1D>) {
    aurora.animateTo(0f, tween(1200))
}
