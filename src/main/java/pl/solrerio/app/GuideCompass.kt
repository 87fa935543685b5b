/*
 * Wraps reads and writes of Compose state in small accessor functions, draws a guide-compass
 * needle, turns a bearing into a Polish direction phrase and starts navigation to a marker.
 * drawGuideCompass wraps its plain arguments in fresh state objects and hands them to
 * drawGuideNeedle, which reads them back through the flag and offset accessors before rotating and
 * filling the arrow path. The setters only assign values.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate

internal fun guideLocation(state: MutableState<Location?>): Location? = state.value

internal fun setGuideLocation(state: MutableState<Location?>, value: Location?) {
    state.value = value
}

internal fun guideOffset(state: MutableFloatState): Float = state.floatValue

internal fun setGuideOffset(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun guideFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setGuideFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Draws an arrow-shaped needle rotated about the canvas centre; when the flag is set,
// the stored offset is subtracted from the angle first.
private fun DrawScope.drawGuideNeedle(
    angle: Float,
    mirror: MutableState<Boolean>,
    staticOffset: MutableFloatState,
    color: Color,
) {
    var rotation = angle
    // With the flag set, bearing 90 and heading 30 give a needle turned 60 degrees, so it points
    // at the target relative to where the phone faces.
    if (guideFlag(mirror)) {
        rotation -= guideOffset(staticOffset)
    }
    // Rotation is in degrees and pivots on the canvas centre by default, so the needle spins in
    // place.
    rotate(rotation) {
        val width = size.width
        val half = width / 2
        val tip = Offset(half, half)
        val path = Path()
        // Every point is a fraction of width only, so the arrow assumes a square canvas: the tip
        // is near the top, the wings are at 62 percent, and the notch sits at the centre.
        path.moveTo(tip.x, 0.06f * width)
        val wingY = 0.62f * width
        path.lineTo(0.8f * width, wingY)
        path.lineTo(tip.x, 0.5f * width)
        path.lineTo(width * 0.2f, wingY)
        path.close()
        drawPath(path, color)
    }
}

/** Igła kompasu prowadzenia: namiar [bearing], z kompasem pomniejszony o kierunek telefonu [heading]. */
internal fun DrawScope.drawGuideCompass(bearing: Float, hasCompass: Boolean, heading: Float, color: Color) =
    drawGuideNeedle(bearing, mutableStateOf(hasCompass), mutableFloatStateOf(heading), color)

internal fun compassName(deg: Float): String {
    val names = listOf(
        "na północ",
        "na północny wschód",
        "na wschód",
        "na południowy wschód",
        "na południe",
        "na południowy zachód",
        "na zachód",
        "na północny zachód",
    )
    // Adding 22.5 centres each 45-degree sector on its name: 350 becomes 12.5, which is index 0
    // (north), and 100 becomes 122.5, which is index 2 (east).
    return names[((((deg + 22.5f) % 360f) / 45f).toInt()) % 8]
}

private fun setMarkerList(state: MutableState<List<Marker>>, value: List<Marker>) {
    state.value = value
}

internal fun setMarkerIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setSelectedMarker(state: MutableState<Marker?>, value: Marker?) {
    state.value = value
}

private fun setEditedMarker(state: MutableState<Marker?>, value: Marker?) {
    state.value = value
}

private fun setDeletingMarker(state: MutableState<Marker?>, value: Marker?) {
    state.value = value
}

private fun setTeamMembers(state: MutableState<List<AdminTeamMember>>, value: List<AdminTeamMember>) {
    state.value = value
}

private fun setMarkerDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun navigateToMarker(context: Context, marker: Marker) {
    // A blank note falls back to a fixed label so the navigation target always has a name.
    navigateTo(context, marker.note.ifBlank { "Zadanie" }, marker.lat, marker.lon)
}
