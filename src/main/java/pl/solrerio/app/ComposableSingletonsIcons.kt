/*
 * Keeps shared, stateless composable lambdas for a delete prompt and for cancel and save icons.
 * Each is built once and reused wherever passed as slot content.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsIcons {
  /**
   * Error colour and bold weight make the delete confirmation prompt stand out from the neutral
   * cancel and save icons.
   */
  val `deleteLabel`: @Composable RowScope.() -> Unit = {
    Text("Usunąć?", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
  }

  val `cancelIcon`: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Anuluj")
  }

  val `saveIcon`: @Composable () -> Unit = {
    Icon(Icons.Filled.Check, "Zapisz")
  }
}
