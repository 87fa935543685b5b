/*
 * Holds fixed composable lambdas for buttons, icons and text-field placeholders, each created once
 * when the object is first used and shared by every caller because none captures state. Values
 * typed RowScope.() -> Unit only run inside a row-scoped content slot such as a button's content,
 * while plain () -> Unit values suit icon or placeholder slots.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeSheet {
  /**
   * FitText is defined elsewhere in this package.
   */
  val `navigateLabel`: @Composable RowScope.() -> Unit = {
    FitText("Nawiguj")
  }

  val `closeIcon`: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Zamknij")
  }

  val `copyButtonContent`: @Composable RowScope.() -> Unit = {
    CopyIcon()
  }

  val `changeLabel`: @Composable RowScope.() -> Unit = {
    Text("Zmień")
  }

  /**
   * Lays out an 18 dp bed icon, a 6 dp gap from the Spacer's start padding, then the label, all in
   * the button's row.
   */
  val `lodgingButtonContent`: @Composable RowScope.() -> Unit = {
    Ic(R.drawable.ic_bed, 18.dp)
    Spacer(Modifier.padding(start = 6.dp))
    Text("Nocleg tutaj")
  }

  val `cancelLabel`: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
  }

  val `namePlaceholder`: @Composable () -> Unit = {
    Text("Nazwa, np. Hotel Ibis Kraków")
  }

  /**
   * Uses a typographic minus sign, not an ASCII hyphen, so it matches the plus label's width.
   */
  val `minusLabel`: @Composable RowScope.() -> Unit = {
    Text("−")
  }

  val `plusLabel`: @Composable RowScope.() -> Unit = {
    Text("+")
  }
}
