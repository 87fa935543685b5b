/*
 * Publishes loadBitmap's result, called with false, as the produceState value.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope

suspend fun ProduceStateScope<Bitmap?>.loadPhotoBitmap(ctx: Context, photo: Photo) {
    value = loadBitmap(ctx, photo, false)
}
