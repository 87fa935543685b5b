/*
 * Holds prebuilt composable lambdas as single shared instances, since each lives in an object:
 * four are button content with a RowScope receiver, one is plain content with no receiver.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Button labels and dialog title hoisted out of Privacy.kt as shared composable lambdas.
object ComposableSingletonsPrivacy {
  internal val downloadMyDataButtonText: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      870420897, false, @Composable { outlinedButtonScope: RowScope ->
      Text(text = "Pobierz moje dane (ZIP)")
  }) as @Composable (RowScope.() -> Unit)

  /**
   * The colour is read from MaterialTheme at composition, so the label follows the current colour
   * scheme.
   */
  internal val deleteAccountButtonText: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      170830354, false, @Composable { textButtonScope: RowScope ->
      Text(text = "Usuń konto i wszystkie dane…", color = MaterialTheme.colorScheme.error)
  }) as @Composable (RowScope.() -> Unit)

  internal val deleteForeverButtonText: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      2127854530, false, @Composable { textButtonScope: RowScope ->
      Text(text = "Usuń na zawsze", color = MaterialTheme.colorScheme.error)
  }) as @Composable (RowScope.() -> Unit)

  /**
   * Default text colour, unlike the two error-coloured TextButton labels above.
   */
  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -777818752, false, @Composable { textButtonScope: RowScope ->
      Text(text = "Anuluj")
  }) as @Composable (RowScope.() -> Unit)

  /**
   * Having no receiver lets it fill a plain composable slot such as a dialog title.
   */
  internal val deleteAccountTitle: @Composable () -> Unit = composableLambdaInstance(-1037284005,
      false, @Composable {
      Text(text = "Usunąć konto?")
  }) as @Composable () -> Unit
}
