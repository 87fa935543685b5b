/*
 * Shows a full-screen splash image that fades in while zooming out from 104% to 100% scale, holds,
 * fades out and then calls onDone. One LaunchedEffect runs both Animatables. The Box's click
 * handler only sets a flag that the hold loop polls, so a tap shortens the hold but not the
 * fade-in or fade-out.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background behind the image, seen while its alpha is below 1.
 */
internal val SplashBg = Color(0xFF08121C)

// Pełnoekranowy splash ze zdjęciem: zoom-out + fade-in, potem zanikanie.
// Tap w dowolnym miejscu pomija.
@Composable
fun SplashOverlay(onDone: () -> Unit) {
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(1.04f) }
    // A one-element array lets the click lambda and the coroutine share a flag; writing it
    // triggers no recomposition.
    val skip = remember { booleanArrayOf(false) }
    LaunchedEffect(Unit) {
        // Runs in a child coroutine alongside the alpha sequence. That sequence lasts 350 + 800 +
        // 400 = 1550 ms, so the 1500 ms zoom ends just before the fade-out finishes.
        launch { scale.animateTo(1f, tween(1500)) }
        alpha.animateTo(1f, tween(350))
        var t = 0
        // Polls every 50 ms for at most 800 ms, so a tap ends the hold within about 50 ms. A tap
        // during fade-in only counts once the hold starts.
        while (t < 800 && !skip[0]) { delay(50); t += 50 }
        alpha.animateTo(0f, tween(400))
        // Reached only after the fade-out; if the effect is cancelled first, onDone is not called.
        onDone()
    }
    // With indication = null the full-screen tap target shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(SplashBg)
            .clickable(interactionSource = interaction, indication = null) { skip[0] = true },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.splash_solrerio),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(alpha.value)
                .scale(scale.value),
            contentScale = ContentScale.Crop,
        )
    }
}
