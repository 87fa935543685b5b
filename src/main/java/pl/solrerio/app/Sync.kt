/*
 * Runs two lifecycle-bound loops and draws a sync status indicator. PulseLoop calls Pulse.send on
 * the IO dispatcher every three minutes while the screen is at least STARTED. SyncLeds reads
 * SyncState.level against a clock it refreshes every 10 s to decide how many of three LEDs are
 * lit. While SyncState.inflight is positive, or for 600 ms after a positive SyncState.blipAt, the
 * lit green LEDs flicker using alpha curves from blink.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Heartbeat — co 3 min wysyła puls (Pulse.send), dopóki ekran jest co najmniej STARTED. */
@Composable
fun PulseLoop(ctx: Context) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on both lifecycle and ctx restarts the whole loop if either one changes.
    LaunchedEffect(lifecycle, ctx) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and starts it
        // again on return, so each return sends a pulse at once and the three-minute countdown
        // restarts.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The IO dispatcher keeps the send off the main thread, and the next delay begins
                // only after the send returns.
                withContext(Dispatchers.IO) { Pulse.send(ctx) }
                delay(3 * 60_000L)
            }
        }
    }
}

/** Trzy diody świeżości syncu (poziom z [SyncState.level]) z mruganiem „HDD":
 *  zielone diody mrugają, gdy trwa sync [SyncState.inflight] albo przyszła
 *  emisja [SyncState.blipAt]. */
@Composable
fun SyncLeds(modifier: Modifier = Modifier, small: Boolean = false) {
    // zegar odświeżany co 10 s, dopóki ekran jest co najmniej STARTED
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val owner = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(owner) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Writing to this state makes the composable recompose, so level is recalculated;
                // it can lag real time by up to 10 s.
                nowMs.longValue = System.currentTimeMillis()
                delay(10_000L)
            }
        }
    }
    val level = SyncState.level(nowMs.longValue)
    // krótki rozbłysk (600 ms) po każdej emisji
    val blipping by produceState(initialValue = false, SyncState.blipAt) {
        // A zero blipAt leaves blipping false, so there is no flash before the first emission. A
        // new blipAt value restarts this block and the 600 ms window begins again.
        value = SyncState.blipAt > 0L
        delay(600L)
        value = false
    }
    // HDD mruga tylko przy trwającym syncu (inflight) albo rozbłysku emisji
    val active = SyncState.inflight > 0 || blipping
    val size = if (small) 8.dp else 11.dp
    val tr = rememberInfiniteTransition(label = "hdd")
    // Three different cycles and drop offsets keep the LEDs flickering out of step, for example at
    // 200, 330 and 120 ms into cycles of 700, 530 and 910 ms.
    val l1 by blink(tr, 700, 200); val l2 by blink(tr, 530, 330); val l3 by blink(tr, 910, 120)
    val green = Color(0xFF3CFF3C)    // zapalona dioda
    val red = Color(0xFFFF3B2F)      // pierwsza dioda na poziomie 1
    val caseBg = Brush.verticalGradient(
        listOf(Color(0xFF1B1B1B), Color(0xFF0C0C0C)))   // ciemna obudowa
    Row(
        modifier
            .background(caseBg, RoundedCornerShape(8.dp))
            .padding(horizontal = if (small) 4.dp else 7.dp, vertical = if (small) 4.dp else 5.dp),
        horizontalArrangement = Arrangement.spacedBy(if (small) 3.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // null = dioda zgaszona
        val colors = listOf(if (level == 1) red else green,
            if (level >= 2) green else null,
            if (level == 3) green else null)
        colors.forEachIndexed { i, on ->
            val hddLevel = if (active && on == green) {
                // Index i pairs each LED with its own flicker curve.
                listOf(l1, l2, l3)[i]
            } else 1f
            // The lit gradient goes from near-white at the centre to the LED colour, then to an
            // edge with every channel scaled by 0.4. Unlit LEDs use a fixed grey gradient.
            Box(
                Modifier
                    .size(size)
                    .alpha(hddLevel)
                    .then(
                        // poświata zapalonej diody
                        if (on != null) Modifier.shadow(
                            elevation = if (small) 4.dp else 5.dp,
                            shape = CircleShape,
                            ambientColor = on, spotColor = on
                        ) else Modifier
                    )
                    .background(
                        if (on != null) Brush.radialGradient(
                            listOf(
                                Color.White.copy(alpha = 0.85f),
                                on,
                                on.copy(red = on.red * 0.4f, green = on.green * 0.4f, blue = on.blue * 0.4f)
                            )
                        ) else Brush.radialGradient(listOf(Color(0xFF5A5A5A), Color(0xFF222222))),
                        CircleShape
                    )
                    .border(1.dp, Color.Black, CircleShape)
            )
        }
    }
}

/** Rytm mrugania HDD: pełna jasność z krótkim (90 ms) spadkiem do 25% w każdym cyklu. */
@Composable
private fun blink(t: InfiniteTransition, cycle: Int, off: Int): State<Float> {
    // The keyframes cover one cycle: full alpha until off, a jump to 0.25 one millisecond later, a
    // hold until off+90, then full alpha again until cycle ends. With cycle 700 and off 200 the
    // dip lasts from 201 to 291 ms. Every call site keeps off+91 below cycle.
    val spec = keyframes<Float> {
        durationMillis = cycle
        1f at 0; 1f at off                 // pełna jasność do chwili spadku
        0.25f at off + 1                   // nagły spadek do 25%
        0.25f at off + 90                  // przygaszona przez ~90 ms
        1f at off + 91                     // powrót do pełnej jasności
    }
    // The start and end values are both 1f, so only the keyframes shape the curve, and Restart
    // replays it from the start. The label includes the cycle so each of the three animations gets
    // a distinct label.
    return t.animateFloat(
        1f, 1f,
        infiniteRepeatable(animation = spec, repeatMode = RepeatMode.Restart),
        label = "b$cycle",
    )
}
