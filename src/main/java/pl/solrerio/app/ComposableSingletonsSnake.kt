/*
 * Keeps one shared composable lambda that draws a filled close icon tinted with LCD_BG.
 */
package pl.solrerio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Close icon hoisted out of Snake.kt as a shared composable lambda.
object ComposableSingletonsSnake {
  internal val closeIcon: @Composable () -> Unit = @Composable {
      // The content description gives screen readers a label for an icon that has no visible text.
      Icon(imageVector = Icons.Filled.Close, contentDescription = "Zamknij", tint = LCD_BG)
  }
}
