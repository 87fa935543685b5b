/*
 * Builds the body of a card for a report still waiting to be sent: a bold line with the kind label
 * and title, then a fixed small waiting note.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Zawartość karty zgłoszenia oczekującego na wysłanie. */
@Composable
fun ColumnScope.FeedbackItemSummary(o: JSONObject) {
  Column(Modifier.padding(14.dp)) {
    val base = Feedback.kindLabel(o.optString("kind"))
    // A blank title falls back to the first 60 characters of body; if both are blank, only the
    // label shows.
    val t = o.optString("title").ifBlank { o.optString("body").take(60) }
    Text("$base  $t", fontWeight = FontWeight.SemiBold)
    Text(
      "⏳ czeka na wysłanie – poleci, gdy będzie internet",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}
