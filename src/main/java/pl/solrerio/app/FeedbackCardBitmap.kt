package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wczytuje obrazek zgłoszenia z karty listy na Dispatchers.IO; przy błędzie wartością jest null. */
suspend fun ProduceStateScope<Bitmap?>.loadFeedbackCardBitmap(
    context: Context, item: FeedbackItem, i: Int,
) { value = withContext(Dispatchers.IO) {
    // Any exception from Feedback.image becomes null, so the card shows no image instead of
    // failing.
    runCatching { Feedback.image(context, item.id, true, i) }.getOrNull()
} }
