/*
 * Releases the camera controller when a Compose disposable effect ends by turning the torch off
 * and then unbinding.
 */
package pl.solrerio.app

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class CameraDisposeEffect(
    private val scope: DisposableEffectScope,
    private val cam: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure here, so unbind still runs if disabling the torch
        // throws.
        runCatching { cam.enableTorch(false) }
        runCatching { cam.unbind() }
    }
}
