/*
 * Supplies reusable composable labels for delete and cancel actions, each built once and shared
 * across calls. All three need a RowScope receiver.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsImportedList {
  /**
   * Unlike deleteLabel below, adds an icon glyph and keeps normal weight.
   */
  val `deleteIconLabel`: @Composable RowScope.() -> Unit = {
    Text("🗑 Usuń", color = MaterialTheme.colorScheme.error)
  }

  val `deleteLabel`: @Composable RowScope.() -> Unit = {
    Text("Usuń", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
  }

  val `cancelLabel`: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
  }
}
