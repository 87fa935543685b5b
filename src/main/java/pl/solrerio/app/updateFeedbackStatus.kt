/*
 * Sets a report's status on the IO dispatcher and reports the outcome.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zmienia status zgłoszenia i przeładowuje listę. */
suspend fun updateFeedbackStatus(
  ctx: Context,
  item: FeedbackItem,
  st: String,
  reload: MutableIntState
) {
  val ok = withContext(Dispatchers.IO) { Feedback.setStatus(ctx, item.id, st) }
  // Success increments the counter so anything keyed on it reloads; failure leaves it and shows a
  // toast.
  if (ok) { reload.intValue = reload.intValue + 1 } else Toast.makeText(ctx, "Nie udało się zmienić statusu", Toast.LENGTH_SHORT).show()
}
