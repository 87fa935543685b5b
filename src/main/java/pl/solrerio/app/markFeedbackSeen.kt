/*
 * Marks each given item seen, one call at a time; an empty list does nothing.
 */
package pl.solrerio.app

import android.content.Context

suspend fun markFeedbackSeen(unread: List<FeedbackItem>, ctx: Context) {
  unread.forEach { Feedback.markSeen(ctx, it.id) }
}
