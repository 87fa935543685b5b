/*
 * Fetches feedback with the current all flag and status filter, catching any failure into a
 * Result.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun loadFeedbackList(
  ctx: Context,
  all: MutableState<Boolean>,
  status: MutableState<String>
): Result<List<FeedbackItem>> = runCatching {
  Feedback.list(ctx, all.value, status.value)
}
