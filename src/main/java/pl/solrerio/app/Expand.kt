/*
 * Shared spring-based animation pieces for collapsible sections. SmoothExpand wraps content in
 * AnimatedVisibility, whose vertical expand, shrink and fade all use no-bounce springs, and its
 * inner Column animates later size changes with the same opening stiffness. drawerSpring builds
 * that no-bounce spring for any animated type, and ExpandArrow uses it to turn a down arrow
 * between 0 and 180 degrees. DeferredWeb stands apart: it shows a tinted placeholder box and swaps
 * in its content after a fixed wait.
 */
package pl.solrerio.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay

/** Domyslna sztywnosc sprezyny akordeonu - strzalka, detale. */
internal val DRAWER_STIFFNESS = Spring.StiffnessMediumLow

/** Spokojne rozwiniecie tresci: spring widocznosci bez odbicia +
 * rownie zwinne animowanie wysokosci kontenera, zeby geometria sciskania (bloki
 * pod spodem) szla w rytmie tej samej krzywej. */
@Composable
internal fun SmoothExpand(
    visible: Boolean,
    modifier: Modifier = Modifier,
    stiffness: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
    ) {
    // With stiffness null, opening uses MediumLow and closing uses Medium, so collapsing settles
    // faster than expanding; a non-null value is used for both directions alike.
    val stiffIn  = stiffness ?: Spring.StiffnessMediumLow
    val stiffOut = stiffness ?: Spring.StiffnessMedium
    // Expanding from Top and shrinking towards Top keeps the top edge fixed, so only the bottom
    // edge moves; size and fade in each direction share one spring and so finish together.
    AnimatedVisibility(
        visible  = visible,
        modifier = modifier,
        enter = expandVertically(
            animationSpec  = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = stiffIn),
            expandFrom     = Alignment.Top,
        ) + fadeIn(
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = stiffIn),
            initialAlpha  = 0f,
        ),
        exit = shrinkVertically(
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = stiffOut),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = stiffOut),
            targetAlpha   = 0f,
        ),
    ) {
        // Handles height changes while already visible, such as content growing inside, with the
        // opening stiffness, so they follow the same curve as the first expansion.
        Column(
            modifier = Modifier.animateContentSize(
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness    = stiffIn,
                )
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content             = content,
        )
    }
}

/** Spring akordeonu (chevron/wysokosc/alfy) */
internal fun <T> drawerSpring(stiffness: Float = DRAWER_STIFFNESS) =
    spring<T>(
        dampingRatio = Spring.DampingRatioNoBouncy,  // Calkowite tlumienie - zero stuki
        stiffness = stiffness,
    )

/** Strzalka rozwijania - ta sama sprezynka co drawer. */
@Composable
internal fun ExpandArrow(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    stiffness: Float = DRAWER_STIFFNESS,
    tint: Color = LocalContentColor.current,   // domyslnie kolor tresci otoczenia
) {
    // Przez graphicsLayer.rotationZ (draw-scope) zamiast .rotate(modifier) (compose-scope)
    // => brak relayoutu per klatka.
    val rot by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = drawerSpring(stiffness),
        label = "arrow",
    )
    // The description flips with expanded, so it names the action a tap performs: collapse when
    // open, expand when closed.
    Icon(
        imageVector = Icons.Filled.KeyboardArrowDown,
        contentDescription = if (expanded) "Zwiń" else "Rozwiń",
        modifier = modifier.graphicsLayer { rotationZ = rot },
        tint = tint,
    )
}

/** Odracza wyrenderowanie tresci o 380 ms; do tego czasu pokazuje polprzezroczyste tlo. */
@Composable
internal fun DeferredWeb(modifier: Modifier, content: @Composable () -> Unit) {
    // remember keeps ready across recompositions; it starts false again only when this composable
    // leaves and re-enters composition.
    var ready by remember { mutableStateOf(false) }
    // Runs once per entry into composition; leaving before 380 ms cancels the coroutine and ready
    // stays false.
    LaunchedEffect(Unit) { delay(380L); ready = true }
    // Only the placeholder receives modifier, so content must size itself.
    if (ready) content() else Box(modifier.background(Color(0x14808080)))
}
