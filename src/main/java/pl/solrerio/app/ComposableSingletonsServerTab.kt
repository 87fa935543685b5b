/*
 * Keeps one shared composable lambda for an OutlinedButton's label, created once as an object
 * member.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Refresh button label hoisted out of ServerTab.kt as a shared composable lambda.
object `ComposableSingletons$ServerTabKt` {
  /**
   * The RowScope receiver goes unused; the row holds only this fixed label.
   */
  internal val `lambda$-1097871344`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1097871344,
      false, @Composable { `$this$OutlinedButton`: RowScope ->
      Text(text = "Odśwież")
  }) as @Composable (RowScope.() -> Unit)
}
