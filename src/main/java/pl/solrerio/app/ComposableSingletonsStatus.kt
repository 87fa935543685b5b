/*
 * Keeps two shared composable lambdas: a fixed TextButton label, and a latency readout inside an
 * AnimatedVisibility that reads SyncState.latencyMs on each composition and picks text and colour
 * from it.
 */
package pl.solrerio.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable lambdas hoisted out of Status.kt.
object ComposableSingletonsStatus {
  internal val gpsDetailsButtonText: @Composable (RowScope.() -> Unit) = @Composable { textButtonScope: RowScope ->
      Text(text = "Szczegóły GPS i satelity")
  }

  // Latency label: dash when unknown, green below 300 ms, amber below 1 s, error colour otherwise.
  internal val latencyLabel: @Composable (AnimatedVisibilityScope.() -> Unit) =
      @Composable { animatedVisibilityScope: AnimatedVisibilityScope ->
      val latencyMs = SyncState.latencyMs
      // Each is a val assigned exactly once on every branch.
      val label: String
      val color: Color
      // A negative value shows a dash; zero is a real reading and prints as 0 ms.
      if (latencyMs < 0L) {
        label = "– ms"
      } else {
        label = "$latencyMs ms"
      }
      // Same sign test, then banded: 250 takes the first colour, 999 the middle one, and exactly
      // 1000 already the error colour.
      if (latencyMs >= 0L) {
        if (latencyMs < 300L) {
          color = Color(4281245252L)
        } else if (latencyMs >= 1000L) {
          color = MaterialTheme.colorScheme.error
        } else {
          color = Color(4291398144L)
        }
      } else {
        color = MaterialTheme.colorScheme.onSurfaceVariant
      }
      // The tnum feature gives equal-width digits, so the label keeps a steady width as the number
      // changes.
      Text(text = label, modifier = Modifier.padding(start = 6.dp, end = 2.dp), color = color,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"))
  }
}
