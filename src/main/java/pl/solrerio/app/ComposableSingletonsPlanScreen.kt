/*
 * Keeps the planning screen's fixed UI content as Composable lambda values in one object, so each
 * lambda is built once when the object initializes and the same instance is passed on every use.
 * Most entries are short Polish labels or icons. The receiver type of each value (RowScope, none,
 * LazyItemScope or AnimatedContentScope) decides which kind of slot parameter it can be passed to.
 * Only the month header takes an argument, a YearMonth. The only outside state any entry reads is
 * the current MaterialTheme.
 */
package pl.solrerio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.YearMonth
import java.util.Locale

internal object `ComposableSingletons$PlanScreenKt` {
  /**
   * The delete label uses colorScheme.error. That color is read from the theme during composition,
   * so it follows whichever color scheme is active, unlike the uncolored cancel label below.
   */
  internal val `lambda$-724991586`: @Composable RowScope.() -> Unit = @Composable {
    Text("Usuń", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$-1336260644`: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  /**
   * A plain () -> Unit with no receiver, so it fits a title-style slot rather than a row slot like
   * the labels around it.
   */
  internal val `lambda$1708120823`: @Composable () -> Unit = @Composable {
    Text("Usunąć z planu?")
  }

  internal val `lambda$1913782122`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val `lambda$875197548`: @Composable RowScope.() -> Unit = @Composable {
    Text("Automatycznie")
  }

  internal val `lambda$1460290929`: @Composable () -> Unit = @Composable {
    Text("Wyjazd czy przyjazd?")
  }

  internal val `lambda$-557804070`: @Composable RowScope.() -> Unit = @Composable {
    Text("Wyjazd z domu o…")
  }

  internal val `lambda$-1415214160`: @Composable () -> Unit = @Composable {
    // maxLines = 1 keeps the label on one line. Longer text is cut off by Text's default clip
    // overflow instead of wrapping.
    Text("Dziś", maxLines = 1)
  }

  internal val `lambda$1221137990`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.AutoMirrored.Filled.List,
      size = 24.dp,
      tint = MaterialTheme.colorScheme.primary,
      contentDescription = "Lista"
    )
  }

  /**
   * This is a second, separate "Dziś" value. Editing either one leaves the other unchanged.
   */
  internal val `lambda$-1456882425`: @Composable () -> Unit = @Composable {
    Text("Dziś", maxLines = 1)
  }

  internal val `lambda$-1637480912`: @Composable () -> Unit = @Composable {
    Text("Jutro", maxLines = 1)
  }

  internal val `lambda$633009437`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.Filled.DateRange,
      size = 24.dp,
      tint = MaterialTheme.colorScheme.primary,
      contentDescription = "Kalendarz"
    )
  }

  internal val `lambda$132655081`: @Composable RowScope.() -> Unit = @Composable {
    Text("Trasa sugerowana")
  }

  internal val `lambda$1927370380`: @Composable RowScope.() -> Unit = @Composable {
    Text("+ Obiekt")
  }

  internal val `lambda$-1312141856`: @Composable RowScope.() -> Unit = @Composable {
    Text("Wskaż na mapie")
  }

  /**
   * The LazyItemScope receiver means this spinner can only be emitted from inside a lazy list
   * item.
   */
  internal val `lambda$1003448894`: @Composable LazyItemScope.() -> Unit = @Composable {
    CircularProgressIndicator()
  }

  internal val `lambda$-869764643`: @Composable LazyItemScope.() -> Unit = @Composable {
    // The notice about a past day is drawn in onSurfaceVariant with bodyMedium, which tones it
    // down compared with the default content color.
    Text("Ten dzień już minął – nic nie było zaplanowane. Plan układa się od dzisiaj.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }

  internal val `lambda$-739296714`: @Composable RowScope.() -> Unit = @Composable {
    Text("Skopiuj z innego dnia…")
  }

  internal val `lambda$811510647`: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_navigation,
      size = 24.dp,
      tint = MaterialTheme.colorScheme.primary,
      contentDescription = "Nawiguj"
    )
  }

  /**
   * The delete icon is 22 dp and error-tinted, while the navigation icon above is 24 dp and
   * primary-tinted. contentDescription gives screen readers the action name.
   */
  internal val `lambda$-438892110`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.Filled.Delete,
      size = 22.dp,
      tint = MaterialTheme.colorScheme.error,
      contentDescription = "Usuń z planu"
    )
  }

  /**
   * The 18 dp icons from here down to the group icon pass no tint argument, unlike the larger
   * icons above.
   */
  internal val `lambda$162865009`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.Filled.Edit,
      size = 18.dp,
      contentDescription = "Cel wizyty"
    )
  }

  internal val `lambda$708579034`: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_schedule,
      size = 18.dp,
      contentDescription = "Godzina"
    )
  }

  internal val `lambda$1043732601`: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_hourglass,
      size = 18.dp,
      contentDescription = "Czas na obiekcie"
    )
  }

  internal val `lambda$529122358`: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_group,
      size = 18.dp,
      contentDescription = "Wspólny z…"
    )
  }

  internal val `lambda$1498682732`: @Composable RowScope.() -> Unit = @Composable {
    Text("Dopisz obiekty z innego dnia…")
  }

  /**
   * "Zamknij", "Anuluj" and "Zapisz" each appear several times as separate values. Changing one
   * copy does not affect the others.
   */
  internal val `lambda$2101650690`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val `lambda$-1528363383`: @Composable () -> Unit = @Composable {
    Text("Dodaj do planu")
  }

  internal val `lambda$1975992346`: @Composable () -> Unit = @Composable {
    Text("Szukaj")
  }

  internal val `lambda$1210825952`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val `lambda$-1082255074`: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val `lambda$541727944`: @Composable () -> Unit = @Composable {
    Text("Cel")
  }

  internal val `lambda$-1400695135`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val `lambda$-929338785`: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val `lambda$1564662633`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val `lambda$1111171440`: @Composable () -> Unit = @Composable {
    Text("Skopiuj plan z dnia")
  }

  internal val `lambda$1066413478`: @Composable RowScope.() -> Unit = @Composable {
    // The label is the Unicode minus sign rather than an ASCII hyphen. Both this and the plus
    // label use titleLarge.
    Text("−", style = MaterialTheme.typography.titleLarge)
  }

  internal val `lambda$-1488237425`: @Composable RowScope.() -> Unit = @Composable {
    Text("+", style = MaterialTheme.typography.titleLarge)
  }

  internal val `lambda$1415924686`: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val `lambda$-450783988`: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val `lambda$-1702449241`: @Composable () -> Unit = @Composable {
    Text("Czas na obiekcie")
  }

  /**
   * The month arrows are 28 dp, larger than every other icon in this object.
   */
  internal val `lambda$78625093`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.AutoMirrored.Filled.KeyboardArrowLeft,
      size = 28.dp,
      contentDescription = "Poprzedni miesiąc"
    )
  }

  /**
   * AnimatedContent calls this for each target YearMonth. During a transition it can run for both
   * the outgoing and incoming month at once, so the lambda must depend only on m.
   */
  internal val `lambda$546633158`: @Composable AnimatedContentScope.(YearMonth) -> Unit = @Composable { m ->
    val s = m.format(PLAN_MONTH_FMT)
    // Only the first character is uppercased, and Locale.ROOT keeps the result the same on every
    // device locale. For example, "abc" becomes "Abc", and an empty string stays empty.
    val formatted = s.replaceFirstChar { it.uppercase(Locale.ROOT) }
    Text(formatted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Mirrors the previous-month arrow at the same 28 dp size. Only the direction and
   * contentDescription differ.
   */
  internal val `lambda$663243324`: @Composable () -> Unit = @Composable {
    Ic(
      Icons.AutoMirrored.Filled.KeyboardArrowRight,
      size = 28.dp,
      contentDescription = "Następny miesiąc"
    )
  }
}
