/*
 * Handles pinch and drag on the map: each transform event changes the zoom level and the centre
 * coordinates, anchoring the zoom at the gesture centroid and then applying the pan.
 */
package pl.solrerio.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.log2
import kotlin.math.pow

internal class OfflineMapZoomGestures(
    private val minZ: Double,
    private val maxZoom: Double,
    private val zoom: MutableDoubleState,
    private val cx: MutableDoubleState,
    private val cy: MutableDoubleState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { centroid, pan, z, _ ->
            val scale = 256.0 * 2.0.pow(zoom.value)
            val fx = cx.value + (centroid.x - size.width / 2) / scale
            val fy = cy.value + (centroid.y - size.height / 2) / scale
            // The pinch factor is multiplicative, so log2 turns it into a level change: z=2 adds
            // one level, z=0.5 removes one, before clamping to minZ..maxZoom.
            zoom.value = (zoom.value + log2(z.toDouble())).coerceIn(minZ, maxZoom)
            val s2 = 256.0 * 2.0.pow(zoom.value)
            // Pan is divided by the new scale, so dragging right by s2 pixels shifts the centre
            // one unit left.
            cx.value = fx - (centroid.x - size.width / 2) / s2 - pan.x / s2
            cy.value = fy - (centroid.y - size.height / 2) / s2 - pan.y / s2
        }
    }
}
