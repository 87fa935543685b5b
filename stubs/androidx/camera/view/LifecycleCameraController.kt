// Stand-in for CameraX's LifecycleCameraController (androidx.camera:camera-view): binding only
// records the owner; the capture is CameraController's stand-in.
package androidx.camera.view

import android.content.Context
import androidx.lifecycle.LifecycleOwner

class LifecycleCameraController(context: Context) : CameraController(context) {
    var boundTo: LifecycleOwner? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner) { boundTo = owner }

    fun unbind() { boundTo = null }
}
