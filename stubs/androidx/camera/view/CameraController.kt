// Stand-in for CameraX's CameraController (androidx.camera:camera-view): the camera is a device that
// these machines don't have. Only what the app and PreviewView call; takePicture "takes" a plain
// generated picture (two-colour frame, 1600×1200 JPEG) into the file the app asks for.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

abstract class CameraController internal constructor(val context: Context) {
    /** Lampa (ImageCapture.FLASH_MODE_*) i latarka – stan, który sprawdzają testy. */
    var imageCaptureFlashMode: Int = ImageCapture.FLASH_MODE_OFF
    var torchOn = false
        private set
    /** Liczba zrobionych zdjęć. */
    var shots = 0
        private set

    fun enableTorch(on: Boolean): ListenableFuture<Void> { torchOn = on; return Done }

    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // CameraX can also save into a content Uri or an output stream. This stub writes only into
        // `options.file`, so any other output gives `onError` with `ERROR_FILE_IO`.
        val file = options.file
        val result = runCatching {
            val bm = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
            val c = Canvas(bm)
            c.drawColor(Color.rgb(120, 160, 210))
            c.drawRect(0f, 600f, 1600f, 1200f, Paint().apply { color = Color.rgb(90, 130, 70) })
            file!!.outputStream().use { bm.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shots++
        }
        executor.execute {
            if (result.isSuccess) callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
            else callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "zapis", result.exceptionOrNull()))
        }
    }

    // Wołane przez PreviewView.
    fun attachPreviewSurface(provider: Preview.SurfaceProvider, viewPort: ViewPort?) {}
    /**
     * Unlike CameraX, these bodies are empty: no preview or focus reaches any camera.
     */
    fun clearPreviewSurface() {}
    fun updatePreviewViewTransform(m: android.graphics.Matrix?) {}
    fun onTapToFocus(f: MeteringPointFactory, x: Float, y: Float) {}
    fun setScreenFlashUiInfo(info: androidx.camera.view.internal.ScreenFlashUiInfo) {}

    private object Done : ListenableFuture<Void> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterrupt: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): Void? = null
        override fun get(timeout: Long, unit: TimeUnit): Void? = null
    }
}
