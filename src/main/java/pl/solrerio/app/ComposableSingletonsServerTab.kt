/*
 * Keeps one shared composable lambda for an OutlinedButton's label, created once as an object
 * member.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Refresh button label hoisted out of ServerTab.kt as a shared composable lambda.
object ComposableSingletonsServerTab {
  /**
   * The RowScope receiver goes unused; the row holds only this fixed label.
   */
  internal val refreshButtonText: @Composable (RowScope.() -> Unit) = @Composable { outlinedButtonScope: RowScope ->
      Text(text = "Odśwież")
  }
}
