/*
 * Runs a snake game in a full-screen dialog and draws it as a pixel LCD. SnakeScreen owns the game
 * object, the saved walls setting and best score, a pause flag and a redraw counter. A coroutine
 * advances the game once per tick while it is neither paused nor blocked by recording. A pointer
 * handler turns swipes into turns and taps into pause or restart. Because the game object changes
 * in place, each step bumps the frame counter so that the canvas (drawLcd, cell, digitsAt) and the
 * message overlay read fresh state.
 */
package pl.solrerio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Wąż na ekranie w stylu LCD.
 * Sterowanie: przesunięcie = skręt, dotknięcie = pauza (po końcu gry – nowa gra).
 */

private const val SW = 16
/**
 * SW by SH is the playing field in cells. A cell index s maps to column s % SW and row s / SW.
 */
private const val SH = 22
/**
 * The board is drawn HEAD rows lower, so the canvas is SW by SH + HEAD cells, which is 16 by 25.
 */
private const val HEAD = 3 // nagłówek z wynikiem zajmuje 3 linie

val LCD_BG = Color(0xFFC7F0D8) // tło LCD
private val LCD_PX = Color(0xFF43523D) // zapalony piksel

// Cyfry 3×5, indeks = cyfra.
private val DIGITS = listOf(
    "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"
)

/**
 * Turning off the platform default width lets the screen fill the whole window. Turning off
 * decorFitsSystemWindows is why SnakeScreen applies systemBarsPadding itself.
 */
@Composable
fun SnakeDialog(onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) { SnakeScreen(onClose) }
}

@Composable
private fun SnakeScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE. The "walls" and "best" keys are read here once and written
    // back whenever they change.
    val prefs = remember { ctx.getSharedPreferences("snake", 0) }
    // Tryb ścian utrwalony w preferencjach.
    var walls by remember { mutableStateOf(prefs.getBoolean("walls", false)) }
    var best by remember { mutableIntStateOf(prefs.getInt("best", 0)) }
    // g is mutated in place by step and turn, so Compose only notices when a new SnakeGame is
    // assigned. Assigning one also restarts the tick effect, because g is one of its keys.
    var g by remember { mutableStateOf(SnakeGame(walls)) }
    // Each game step bumps frame, and both the Canvas and the overlay read it, so they redraw
    // after in-place changes.
    var frame by remember { mutableIntStateOf(0) } // licznik do wymuszenia przerysowania
    var paused by remember { mutableStateOf(true) }
    val haptic = LocalHapticFeedback.current

    // Podczas nagrywania gra stoi.
    val moving by rememberUpdatedState(rememberRecording() != null)
    // Entering recording forces a pause, so the game stays paused after recording ends until the
    // player swipes or taps.
    LaunchedEffect(moving) { if (moving) paused = true }
    // Any change to g, paused or moving cancels the running loop, including its pending delay, and
    // starts it again under the new conditions.
    LaunchedEffect(g, paused, moving) {
        if (paused || moving || g.dead) return@LaunchedEffect
        // Waiting one tick before the first step means a resumed or new game never moves at the
        // same moment the player unpauses it.
        delay(g.tickMs)
        var r: Int
        while (true) {
            r = g.step()
            // A step result of 1 gives a light tick of feedback. A result of 2 is handled below as
            // game over.
            if (r == 1) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            else if (r == 2) {          // koniec gry
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The best score is raised and saved only when the final score beats it strictly,
                // so a tie leaves it unchanged.
                if (g.score > best) { best = g.score; prefs.edit().putInt("best", best).apply() }
            }
            frame++
            if (g.dead) break
            // tickMs is read again on every pass, so a game that changes its speed takes effect on
            // the next step.
            delay(g.tickMs)
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0C1410)).systemBarsPadding()
            .pointerInput(Unit) {
                // A finger must travel more than 24 dp on either axis before the movement counts
                // as a swipe and not a tap.
                val slop = 24.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // gone means a swipe was already handled, so a single gesture gives at most
                    // one turn and never also counts as a tap on lift.
                    var gone = false
                    while (true) {
                        val ev = awaitPointerEvent()
                        // If the tracked pointer is missing from an event, the gesture ends with
                        // no turn and no tap.
                        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                        if (!gone) {
                            val d = ch.position - down.position
                            // Kierunek wg dominującej osi przesunięcia.
                            if (abs(d.x) > slop || abs(d.y) > slop) {
                                // The dominant axis picks the direction, and an exact tie goes to
                                // the vertical axis. For example, d = (30, -40) gives dx = 0, dy =
                                // -1, which is up.
                                val dx = if (abs(d.x) > abs(d.y)) { if (d.x > 0) 1 else -1 } else 0
                                val dy = if (dx == 0) { if (d.y > 0) 1 else -1 } else 0
                                // A swipe both turns and unpauses. It is ignored while recording
                                // or after death, but it still marks the gesture as gone.
                                if (!moving && !g.dead) { g.turn(dx to dy); paused = false }
                                gone = true
                            }
                        }
                        if (!ch.pressed) {
                            // A tap needs no swipe and an unconsumed release. After death it
                            // starts a new, already running game; otherwise it toggles pause.
                            if (!gone && !ch.isConsumed) {
                                // Dotknięcie: po końcu gry nowa gra, inaczej przełącza pauzę.
                                if (!moving) {
                                    if (g.dead) { g = SnakeGame(walls); paused = false; frame++ }
                                    else paused = !paused
                                }
                            }
                            break
                        }
                    }
                }
            }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("WĄŻ", Modifier.weight(1f), color = LCD_BG, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            // The close button calls onClose directly, the same callback as dismissing the dialog.
            IconButton(onClose, content = ComposableSingletonsSnake.closeIcon)
        }
        // The weighted spacers above and below share the leftover height equally, which centres
        // the LCD vertically.
        Spacer(Modifier.weight(1f))
        // 16:25 – plansza razem z nagłówkiem.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.64f)
                .clip(RoundedCornerShape(10.dp))
                .background(LCD_BG),
            contentAlignment = Alignment.Center
        ) {
            // Reading frame inside the draw lambda makes the canvas redraw on every step, even
            // though g is the same object.
            Canvas(Modifier.fillMaxSize()) { frame; drawLcd(g, best, walls) }
            // Komunikaty na środku LCD. Koniec gry zmienia tylko g, więc frame odświeża też komunikat.
            frame
            // The first matching case wins, so the recording notice hides game over, and game over
            // hides the pause messages.
            val msg = when {
                moving -> "Rejestrator nagrywa.\nNajpierw zaparkuj,\nwikingu"
                g.dead -> "KONIEC · ${g.score}\ndotknij – od nowa"
                // Instrukcja tylko na świeżej grze.
                paused && g.eaten == 0 && g.body.size == 4 -> "przesuń palcem,\nżeby ruszyć"
                paused -> "PAUZA"
                else -> null
            }
            if (msg != null) Text(
                msg,
                Modifier.background(LCD_BG, RoundedCornerShape(4.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                color = LCD_PX, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("przesuń – skręt · dotknij – pauza", Modifier.weight(1f),
                color = LCD_BG.copy(alpha = 0.6f), fontSize = 12.sp)
            Text("ściany", Modifier.padding(end = 8.dp), color = LCD_BG, fontSize = 13.sp)
            Switch(
                walls,
                // Zmiana ścian zaczyna świeżą grę.
                {
                    walls = it
                    prefs.edit().putBoolean("walls", it).apply()
                    // Changing walls always throws away the current game and starts a paused one
                    // in the new mode.
                    g = SnakeGame(it); paused = true; frame++
                },
                colors = SwitchDefaults.colors(checkedThumbColor = LCD_BG, checkedTrackColor = LCD_PX)
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════
//  Rysunek
// ═══════════════════════════════════════════════════════════

private fun DrawScope.drawLcd(g: SnakeGame, best: Int, walls: Boolean) {
    // Cells are square, with cell = width / 16, and the 0.64 aspect ratio (16 / 25) makes the
    // height exactly 25 cells.
    val cell = size.width / SW.toFloat()
    // Each cell is inset by half of gap on every side, which leaves a gap of 12 % of a cell
    // between neighbouring cells.
    val gap = cell * 0.12f
    // Blade tło wszystkich komórek.
    for (y in 0 until SH + HEAD) for (x in 0 until SW)
        cell(cell, gap, x, y, LCD_PX.copy(alpha = 0.035f))
    // A digit pixel is 0.42 of a cell, so a digit 5 pixels tall is 2.1 cells high and fits inside
    // the 3-row header.
    val ds = cell * 0.42f                                // piksel cyfry
    digitsAt(ds, cell, g.score, false)                   // wynik po lewej
    digitsAt(ds, cell, best, true)                       // rekord po prawej
    // Linia oddzielająca nagłówek od planszy.
    drawRect(LCD_PX, topLeft = Offset(0f, HEAD * cell - cell * 0.35f), size = Size(size.width, gap))
    // Ramka planszy w trybie ścian.
    if (walls) drawRect(LCD_PX, topLeft = Offset(gap / 4, HEAD * cell + gap / 4),
        size = Size(size.width - gap / 2, SH * cell - gap / 2), style = Stroke(width = gap))
    // Cel jako romb.
    val fx = (g.food % SW) * cell + cell / 2f; val fy = (g.food / SW + HEAD) * cell + cell / 2f
    val s = cell * 0.38f
    // The diamond's corners lie 0.38 of a cell from the centre, so it stays inside its cell.
    val p = Path().apply { moveTo(fx, fy - s); lineTo(fx + s, fy); lineTo(fx, fy + s); lineTo(fx - s, fy); close() }
    drawPath(p, LCD_PX)
    // Ciało węża.
    for (s in g.body) cell(cell, gap, s % SW, s / SW + HEAD, LCD_PX)
}

private fun DrawScope.cell(cell: Float, gap: Float, x: Int, y: Int, c: Color) =
    drawRect(c, topLeft = Offset(x * cell + gap / 2, y * cell + gap / 2), size = Size(cell - gap, cell - gap))

private fun DrawScope.digitsAt(dp: Float, cell: Float, n: Int, right: Boolean) {
    // Scores are padded to at least four digits, so 7 is drawn as 0007. Numbers above 9999 simply
    // get longer.
    val s = n.toString().padStart(4, '0')
    // Each digit is 3 pixels wide with 1 pixel of spacing, so 4 dp per digit. On the right side
    // the added dp cancels the trailing space, which puts the last digit's edge exactly half a
    // cell from the right.
    var x0 = if (right) size.width - cell * 0.5f - s.length * 4 * dp + dp else cell * 0.5f
    // Cyfry wyśrodkowane pionowo w nagłówku, lekko uniesione.
    val y0 = (HEAD * cell - 5 * dp) / 2f - cell * 0.15f
    for (c in s.indices) {
        // Pattern character i sets the pixel at column i % 3 and row i / 3. Squares are 0.9 dp
        // wide, so neighbouring pixels stay slightly apart.
        DIGITS[s[c] - '0'].forEachIndexed { i, bit ->
            if (bit == '1') drawRect(
                LCD_PX,
                topLeft = Offset(x0 + (i % 3) * dp, y0 + (i / 3) * dp),
                size = Size(dp * 0.9f, dp * 0.9f)
            )
        }
        x0 += 4 * dp
    }
}
