/*
 * Shows a full-screen animated "saga" in a dialog. The aurora and Odin image fade in first, then
 * rune bands and Polish subtitles appear as a shared counter rises. EggOverlay owns all the
 * animation values and flags and passes them to endSaga, which fades everything out and then calls
 * onEggDone. The saga flag is the switch for the whole sequence: once it is false, the reveal loop
 * stops and dismiss requests no longer call endSaga.
 */
package pl.solrerio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Koniec sagi: napisy i runy gasną (400 ms), zorza i Odin (1200 ms), potem [onEggDone]. */
fun endSaga(
    scope: CoroutineScope,
    odin: Animatable<Float, AnimationVector1D>,
    onEggDone: () -> Unit,
    pl: Animatable<Float, AnimationVector1D>,
    skal: Animatable<Float, AnimationVector1D>,
    aurora: Animatable<Float, AnimationVector1D>,
    sagaState: MutableState<Boolean>,
    shown: MutableIntState,
    showText: MutableState<Boolean>,
) {
    // Cleared before the fades start, so the rune loop and the dismiss guard see the end at once
    // and endSaga is not started again from the dialog.
    sagaState.value = false
    // The three child launches fade in parallel with fadeOutAurora. The reset and onEggDone run as
    // soon as fadeOutAurora returns and do not wait for the child fades.
    scope.launch {
        launch { fadeOutPl(pl) }
        launch { fadeOutSkal(skal) }
        launch { odin.animateTo(0f, tween(1200)) }
        fadeOutAurora(aurora)
        // Resetting the counter and hiding the subtitles leaves the state empty if the overlay is
        // composed again.
        shown.intValue = 0
        showText.value = false
        onEggDone()
    }
}

/**
 * Saga (po długim przytrzymaniu zakładki „Więcej”): zorza, Odin, runy pisane znak po znaku i polskie
 * napisy słowo po słowie. Dotknięcie kończy sagę.
 */
@Composable
fun EggOverlay(onEggDone: () -> Unit) {
    // Coroutines started from taps or from dismissing run in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // All four alphas start at 0 (invisible); remember keeps their progress across recompositions.
    val odin = remember { Animatable(0f) }
    val aurora = remember { Animatable(0f) }
    val pl = remember { Animatable(0f) }
    val skal = remember { Animatable(0f) }
    val saga = remember { mutableStateOf(true) }
    // The number of rune characters revealed so far; it drives both rune bands and the subtitles.
    val shown = remember { mutableIntStateOf(0) }
    val showText = remember { mutableStateOf(true) }
    // The Unit key runs this sequence once for each time the overlay enters composition.
    LaunchedEffect(Unit) {
        playEggAnimation(odin, aurora, tween(3000))
        // If the saga was ended during the 3000 ms intro, the runes and subtitles never start.
        if (!saga.value) return@LaunchedEffect
        // The rune bands and subtitles fade in together over 400 ms; counting starts after pl
        // finishes.
        launch { skal.animateTo(1f, tween(400)) }
        pl.animateTo(1f, tween(400))
        // One character every 160 ms until the whole SAGA_RUNES string is shown or the saga ends;
        // a 50-character string takes about 8 s.
        while (saga.value && shown.intValue < SAGA_RUNES.length) { delay(160); shown.intValue++ }
    }
    // Back and outside dismiss go through endSaga only while the saga is still running.
    Dialog(onDismissRequest = { if (saga.value) endSaga(scope, odin, onEggDone, pl, skal, aurora, saga, shown, showText) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .pointerInput(Unit) { handleEggTaps(saga, scope, odin, onEggDone, pl, skal, aurora, shown, showText) }
        ) {
            // Draw order: aurora at the bottom, Odin over it with its own alpha, text column on
            // top.
            AuroraCurtains(Modifier.fillMaxSize(), aurora.value)
            Image(painterResource(R.drawable.splash_odin), null, Modifier.fillMaxSize().alpha(odin.value),
                contentScale = ContentScale.Crop)
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reading the counter here recomposes the column on every step.
                val n = shown.intValue
                val band = Modifier.fillMaxWidth().height(44.dp).alpha(skal.value)
                RuneBand(band, SAGA_LINE1, n)
                // The second band's count is offset by the first line's length plus one, so it
                // stays below zero while the first line is still being written; with a
                // 20-character first line and n = 25 it gets 4.
                RuneBand(band, SAGA_LINE2, n - SAGA_LINE1.length - 1)
                if (showText.value) {
                    // The first subtitle is capped at its word count and the second gets the
                    // remainder: with 6 words in the first and done = 8, they get 6 and 2.
                    val done = sagaWordsDone(n)
                    val first = SAGA_SUBS[0].size
                    SagaSubtitle(Modifier.fillMaxWidth().alpha(pl.value), SAGA_SUBS[0], done.coerceAtMost(first))
                    SagaSubtitle(Modifier.fillMaxWidth().alpha(pl.value), SAGA_SUBS[1], done - first)
                }
            }
        }
    }
}
