/*
 * Loads the shot's 240 thumbnail on the IO dispatcher and publishes it as the produced state
 * value; a failure publishes null.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.thumbStateAt240(context: Context, shot: DocShot) {
    value = withContext(Dispatchers.IO) { thumbAt240(context, shot) }
}
