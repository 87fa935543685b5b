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

internal object ComposableSingletonsPlanScreen {
  /**
   * The delete label uses colorScheme.error. That color is read from the theme during composition,
   * so it follows whichever color scheme is active, unlike the uncolored cancel label below.
   */
  internal val removeConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Usuń", color = MaterialTheme.colorScheme.error)
  }

  internal val removeCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  /**
   * A plain () -> Unit with no receiver, so it fits a title-style slot rather than a row slot like
   * the labels around it.
   */
  internal val removeDialogTitle: @Composable () -> Unit = @Composable {
    Text("Usunąć z planu?")
  }

  internal val departCloseButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val departAutoButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Automatycznie")
  }

  internal val departDialogTitle: @Composable () -> Unit = @Composable {
    Text("Wyjazd czy przyjazd?")
  }

  internal val departTimeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Wyjazd z domu o…")
  }

  internal val calendarTodayButtonText: @Composable () -> Unit = @Composable {
    // maxLines = 1 keeps the label on one line. Longer text is cut off by Text's default clip
    // overflow instead of wrapping.
    Text("Dziś", maxLines = 1)
  }

  internal val listViewIcon: @Composable () -> Unit = @Composable {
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
  internal val todayChipLabel: @Composable () -> Unit = @Composable {
    Text("Dziś", maxLines = 1)
  }

  internal val tomorrowChipLabel: @Composable () -> Unit = @Composable {
    Text("Jutro", maxLines = 1)
  }

  internal val calendarIcon: @Composable () -> Unit = @Composable {
    Ic(
      Icons.Filled.DateRange,
      size = 24.dp,
      tint = MaterialTheme.colorScheme.primary,
      contentDescription = "Kalendarz"
    )
  }

  internal val suggestedRouteButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Trasa sugerowana")
  }

  internal val addPlaceButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("+ Obiekt")
  }

  internal val pickOnMapButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Wskaż na mapie")
  }

  /**
   * The LazyItemScope receiver means this spinner can only be emitted from inside a lazy list
   * item.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    CircularProgressIndicator()
  }

  internal val pastDayNoticeItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The notice about a past day is drawn in onSurfaceVariant with bodyMedium, which tones it
    // down compared with the default content color.
    Text("Ten dzień już minął – nic nie było zaplanowane. Plan układa się od dzisiaj.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }

  internal val copyFromDayButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Skopiuj z innego dnia…")
  }

  internal val navigateIcon: @Composable () -> Unit = @Composable {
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
  internal val removeDialogIcon: @Composable () -> Unit = @Composable {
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
  internal val purposeChipIcon: @Composable () -> Unit = @Composable {
    Ic(
      Icons.Filled.Edit,
      size = 18.dp,
      contentDescription = "Cel wizyty"
    )
  }

  internal val fixedTimeChipIcon: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_schedule,
      size = 18.dp,
      contentDescription = "Godzina"
    )
  }

  internal val stayChipIcon: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_hourglass,
      size = 18.dp,
      contentDescription = "Czas na obiekcie"
    )
  }

  internal val sharedChipIcon: @Composable () -> Unit = @Composable {
    Ic(
      R.drawable.ic_group,
      size = 18.dp,
      contentDescription = "Wspólny z…"
    )
  }

  internal val addFromDayButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Dopisz obiekty z innego dnia…")
  }

  /**
   * "Zamknij", "Anuluj" and "Zapisz" each appear several times as separate values. Changing one
   * copy does not affect the others.
   */
  internal val addDialogCloseButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val addDialogTitle: @Composable () -> Unit = @Composable {
    Text("Dodaj do planu")
  }

  internal val addSearchLabel: @Composable () -> Unit = @Composable {
    Text("Szukaj")
  }

  internal val purposeSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val purposeCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val purposeFieldLabel: @Composable () -> Unit = @Composable {
    Text("Cel")
  }

  internal val shareSaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val shareCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val copyDialogCloseButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zamknij")
  }

  internal val copyDialogTitle: @Composable () -> Unit = @Composable {
    Text("Skopiuj plan z dnia")
  }

  internal val stayMinusButtonText: @Composable RowScope.() -> Unit = @Composable {
    // The label is the Unicode minus sign rather than an ASCII hyphen. Both this and the plus
    // label use titleLarge.
    Text("−", style = MaterialTheme.typography.titleLarge)
  }

  internal val stayPlusButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("+", style = MaterialTheme.typography.titleLarge)
  }

  internal val staySaveButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Zapisz")
  }

  internal val stayCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Anuluj")
  }

  internal val stayDialogTitle: @Composable () -> Unit = @Composable {
    Text("Czas na obiekcie")
  }

  /**
   * The month arrows are 28 dp, larger than every other icon in this object.
   */
  internal val previousMonthIcon: @Composable () -> Unit = @Composable {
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
  internal val monthHeader: @Composable AnimatedContentScope.(YearMonth) -> Unit = @Composable { m ->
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
  internal val nextMonthIcon: @Composable () -> Unit = @Composable {
    Ic(
      Icons.AutoMirrored.Filled.KeyboardArrowRight,
      size = 28.dp,
      contentDescription = "Następny miesiąc"
    )
  }
}
