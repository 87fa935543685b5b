/*
 * Each composable slot lambda here is held as a val in a single object, so it is created once and
 * reused on every recomposition instead of being rebuilt at each call site. The receiver type
 * decides where a lambda fits: RowScope for button content, ColumnScope for column slots,
 * LazyItemScope for a lazy list item, and no receiver for titles, labels and placeholders.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the trips screen (labels, dialog buttons and hints).
 */
object ComposableSingletonsTripsScreenKt {

    /**
     * Color and style are read from MaterialTheme during composition, so the hint follows the
     * current theme.
     */
    internal val tapDayHint: @Composable LazyItemScope.() -> Unit = { Text("Dotknij dnia, żeby zobaczyć jego przejazdy.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

    /**
     * The 6.dp spacer keeps the 18.dp icon apart from the label inside the button row.
     */
    internal val mapAndDetailsButtonContent: @Composable RowScope.() -> Unit = { Ic(R.drawable.ic_map, 18.dp); Spacer(Modifier.width(6.dp)); Text("Mapa i szczegóły") }

    internal val showButtonText: @Composable RowScope.() -> Unit = { Text("Pokaż") }

    /**
     * "Anuluj" is repeated in three separate vals, so changing one cancel label leaves the other
     * two unchanged.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    internal val dateRangeTitle: @Composable () -> Unit = { Text("Zakres dat", modifier = Modifier.padding(start = 24.dp, top = 16.dp)) }

    /**
     * Both empty column lambdas render nothing, which fits a slot that takes content when none
     * should be shown.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}

    internal val secondEmptyColumnContent: @Composable ColumnScope.() -> Unit = {}

    internal val nextButtonText: @Composable RowScope.() -> Unit = { Text("›") }

    internal val prevButtonText: @Composable RowScope.() -> Unit = { Text("‹") }

    internal val saveButtonText: @Composable RowScope.() -> Unit = { Text("Zapisz") }

    internal val editCancelButtonText: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    /**
     * The chip labels are duplicated in the edit and expanded vals, so wording changes must be
     * made in both places.
     */
    internal val editBusinessChipLabel: @Composable () -> Unit = { Text("Służbowy") }

    internal val editPrivateChipLabel: @Composable () -> Unit = { Text("Prywatny") }

    internal val purposePlaceholder: @Composable () -> Unit = { Text("np. przegląd falowników") }

    internal val dayNoteSupportingText: @Composable () -> Unit = { Text("Kolumna „Uwagi” w EPP – dotyczy całego dnia") }

    /**
     * The label and the supporting text name the same column, so keep their wording consistent.
     */
    internal val dayNoteLabel: @Composable () -> Unit = { Text("Uwagi dnia (kolumna „Uwagi” w EPP)") }

    internal val expandedBusinessChipLabel: @Composable () -> Unit = { Text("Służbowy") }

    internal val expandedPrivateChipLabel: @Composable () -> Unit = { Text("Prywatny") }

    internal val editDialogTitle: @Composable () -> Unit = { Text("Opis celu / uwagi dnia") }

    internal val sendNowButtonText: @Composable RowScope.() -> Unit = { Text("Wyślij teraz") }

    internal val joinFromInviteButtonText: @Composable RowScope.() -> Unit = { Text("Dołącz z zaproszenia") }

    /**
     * The error color marks deletion as the destructive choice in its dialog.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Usuń", color = MaterialTheme.colorScheme.error) }

    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    internal val deleteTripTitle: @Composable () -> Unit = { Text("Usunąć przejazd?") }
}
