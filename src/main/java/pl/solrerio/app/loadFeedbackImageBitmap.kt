package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState

/** Pobiera obrazek zgłoszenia; przy błędzie zwraca null. */
suspend fun loadFeedbackImageBitmap(
  ctx: Context,
  imageId: Int,
  reloadImages: MutableIntState
): Bitmap? = runCatching { Feedback.image(ctx, imageId, false, reloadImages.intValue) }
  .getOrNull()
