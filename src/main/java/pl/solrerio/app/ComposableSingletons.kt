/*
 * Holds shared composable lambdas that draw fixed Polish labels, arrow glyphs and icons for list
 * headers, buttons and text fields. Each is a top-level val, so Kotlin creates its lambda once and
 * every caller reuses that object. The receiver type sets where a lambda fits: RowScope for button
 * content, LazyItemScope for a list item and ColumnScope for column content.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Explains the gestures: tapping a trip expands it with a note and a map button, and swiping left
 * edits its type and odometer reading. labelSmall with onSurfaceVariant marks it as secondary
 * text.
 */
internal val supportingTextLambda: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "Dotknij wyjazdu – rozwinie się z notatką i przyciskiem mapy. Przesuń w lewo – edycja rodzaju i stanu licznika.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val prevButtonTextLambda: @Composable RowScope.() -> Unit = { Text("‹") }

internal val nextButtonTextLambda: @Composable RowScope.() -> Unit = { Text("›") }

/**
 * The same glyphs as the pair above, but these are separate lambda objects.
 */
internal val prevButtonTextLambda_1: @Composable RowScope.() -> Unit = { Text("‹") }

internal val nextButtonTextLambda_1: @Composable RowScope.() -> Unit = { Text("›") }

/**
 * The arrow is bold text, not an Icon, so the semantics description supplies the export-to-Excel
 * (.xlsx) label that screen readers would otherwise lack.
 */
internal val exportIconLambda: @Composable () -> Unit = {
    Text("⬇", fontWeight = FontWeight.Bold, modifier = Modifier.semantics { contentDescription = "Eksportuj do Excela (.xlsx)" })
}

/**
 * Empty content that draws nothing in its column.
 */
internal val columnScopeLambda: @Composable (ColumnScope.() -> Unit) = {}

internal val noteHeaderLambda: @Composable () -> Unit = { Text("Notatka (EPP, cały dzień)") }

internal val columnNoteLambda: @Composable () -> Unit = { Text("Kolumna „Uwagi” ewidencji przebiegu") }

internal val mapButtonLambda: @Composable RowScope.() -> Unit = {
    Ic(R.drawable.ic_map, 18.dp)
    Spacer(Modifier.width(6.dp))
    Text("Mapa wyjazdu")
}

internal val editButtonLambda: @Composable RowScope.() -> Unit = { Text("✎ Edytuj") }

internal val saveButtonLambda: @Composable RowScope.() -> Unit = { Text("Zapisz") }

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text("Anuluj") }

internal val startLabelLambda: @Composable () -> Unit = { Text("Początek") }

internal val kmLabelLambda: @Composable () -> Unit = { Text("km") }

internal val endLabelLambda: @Composable () -> Unit = { Text("Koniec") }

internal val kmLabelLambda_1: @Composable () -> Unit = { Text("km") }

internal val restoreAutoLambda: @Composable () -> Unit = { Text("Przywróć automatyczne") }

internal val remarksHeaderLambda: @Composable () -> Unit = { Text("Uwagi (EPP, cały dzień)") }

internal val remarksHintLambda: @Composable () -> Unit = { Text("Kolumna „Uwagi” ewidencji przebiegu – np. objazd, przewóz sprzętu") }

/**
 * Joins a trip with the previous one across midnight; the lambda below offers the split back into
 * two days.
 */
internal val linkPrevTripLambda: @Composable RowScope.() -> Unit = { Text("⤒ Połącz z poprzednim wyjazdem (przez północ)") }

internal val splitTripLambda: @Composable RowScope.() -> Unit = { Text("Rozdziel z powrotem na dwa dni") }

/**
 * The second argument gives the close icon its spoken description.
 */
internal val closeIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Zamknij") }
