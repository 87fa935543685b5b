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
     * Each lambda is created once, when this object is initialised, and then reused. Passing one
     * to a slot therefore never builds a new function on recomposition. The colour and style are
     * read from the current MaterialTheme each time the lambda is composed.
     */
    internal val lambda46047376: @Composable LazyItemScope.() -> Unit = { Text("Dotknij dnia, żeby zobaczyć jego przejazdy.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

    /**
     * The Spacer keeps a 6 dp gap between the 18 dp icon and the label that follows it.
     */
    internal val lambdaNeg1880750594: @Composable RowScope.() -> Unit = { Ic(R.drawable.ic_map, 18.dp); Spacer(Modifier.width(6.dp)); Text("Mapa i szczegóły") }

    internal val lambda1139410825: @Composable RowScope.() -> Unit = { Text("Pokaż") }

    /**
     * Equal labels elsewhere in this object are separate values, so editing one leaves the others
     * unchanged.
     */
    internal val lambda594538251: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    internal val lambdaNeg224885070: @Composable () -> Unit = { Text("Zakres dat", modifier = Modifier.padding(start = 24.dp, top = 16.dp)) }

    /**
     * The body is empty, so a ColumnScope slot given this lambda draws nothing.
     */
    internal val lambda829417219: @Composable ColumnScope.() -> Unit = {}

    internal val lambdaNeg613184303: @Composable ColumnScope.() -> Unit = {}

    internal val lambdaNeg75406465: @Composable RowScope.() -> Unit = { Text("›") }

    internal val lambdaNeg1209475000: @Composable RowScope.() -> Unit = { Text("‹") }

    internal val lambdaNeg1803732660: @Composable RowScope.() -> Unit = { Text("Zapisz") }

    internal val lambda843871694: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    internal val lambdaNeg1460316620: @Composable () -> Unit = { Text("Służbowy") }

    internal val lambda1078196509: @Composable () -> Unit = { Text("Prywatny") }

    internal val lambdaNeg1273913570: @Composable () -> Unit = { Text("np. przegląd falowników") }

    internal val lambdaNeg707552246: @Composable () -> Unit = { Text("Kolumna „Uwagi” w EPP – dotyczy całego dnia") }

    internal val lambdaNeg17489308: @Composable () -> Unit = { Text("Uwagi dnia (kolumna „Uwagi” w EPP)") }

    internal val lambdaNeg294456415: @Composable () -> Unit = { Text("Służbowy") }

    internal val lambda594330584: @Composable () -> Unit = { Text("Prywatny") }

    internal val lambda1821286903: @Composable () -> Unit = { Text("Opis celu / uwagi dnia") }

    internal val lambda1184919356: @Composable RowScope.() -> Unit = { Text("Wyślij teraz") }

    internal val lambda1596017677: @Composable RowScope.() -> Unit = { Text("Dołącz z zaproszenia") }

    /**
     * The error colour comes from the active theme, so it follows theme changes.
     */
    internal val lambda2127380595: @Composable RowScope.() -> Unit = { Text("Usuń", color = MaterialTheme.colorScheme.error) }

    internal val lambda2146921717: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    internal val lambda803629242: @Composable () -> Unit = { Text("Usunąć przejazd?") }
}
