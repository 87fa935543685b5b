package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsMarkerUi {
    /**
     * Each lambda captures nothing, so one shared instance serves every caller. Passing the same
     * object on each recomposition lets Compose see the slot as unchanged and skip it. RowScope
     * receivers suit button-content slots; plain ones suit title or label slots.
     */
    val lambda1350819170: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "＋ Całość")
        }

    val lambda1038783007: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Wszyscy")
        }

    val lambdaNeg189639373: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Notatka, np. „kontrola zamka bramy wjazdowej”")
        }

    val lambdaNeg1168881105: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val lambdaNeg296369769: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Zamknij")
        }

    val lambdaNeg456340421: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Usunąć zadanie?")
        }

    val lambdaNeg912546953: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Nawiguj")
        }

    val lambdaNeg1607488140: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Udostępnij zadanie")
        }

    val lambdaNeg2043133000: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val lambda249948026: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The error colour is read inside the lambda because MaterialTheme.colorScheme can
            // only be read during composition, so the text follows whatever theme is current.
            Text(text = "Usuń", color = MaterialTheme.colorScheme.error)
        }

    val lambda763332962: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Nawiguj")
        }

    val lambda1199765814: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val lambda875054119: @Composable (RowScope.() -> Unit) =
        @Composable {
            Ic(R.drawable.ic_navigation, 16.dp)
            // Puts a fixed 4 dp gap between the 16 dp leading element and the label.
            Spacer(Modifier.width(4.dp))
            Text(text = "Prowadź")
        }

    val lambda2095045293: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Zapisz")
        }

    val lambda110026955: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Wyślij")
        }

    val lambda854937652: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Usuń", color = MaterialTheme.colorScheme.error)
        }
}
