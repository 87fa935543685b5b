/*
 * Zooms the map in by one level on double tap, keeping the tapped map point under the finger.
 */
package pl.solrerio.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.pow

internal class OfflineMapTapGestures(
    private val minZ: Double,
    private val maxZoom: Double,
    private val zoom: MutableDoubleState,
    private val cx: MutableDoubleState,
    private val cy: MutableDoubleState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap offset from the view centre is divided by the old scale (256 pixels times
        // 2^zoom) to get the world point fx,fy, then the centre is moved so that point stays under
        // the tap at the new scale; e.g. tap 100 px right at zoom 2: s1=1024, at zoom 3 s2=2048,
        // so cx grows by about 0.049; at maxZoom nothing moves.
        detectTapGestures(onDoubleTap = { tap ->
            val s1 = 256.0 * 2.0.pow(zoom.value)
            val fx = cx.value + (tap.x - size.width / 2) / s1
            val fy = cy.value + (tap.y - size.height / 2) / s1
            zoom.value = (zoom.value + 1).coerceIn(minZ, maxZoom)
            val s2 = 256.0 * 2.0.pow(zoom.value)
            cx.value = fx - (tap.x - size.width / 2) / s2
            cy.value = fy - (tap.y - size.height / 2) / s2
        })
    }
}
