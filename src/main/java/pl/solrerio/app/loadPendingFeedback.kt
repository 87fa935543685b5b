/*
 * Sends queued reports first, then returns the pending list read afterwards.
 */
package pl.solrerio.app

import android.content.Context
import org.json.JSONObject

suspend fun loadPendingFeedback(ctx: Context): List<JSONObject> {
  Feedback.sendPending(ctx)
  return Feedback.pending(ctx)
}
