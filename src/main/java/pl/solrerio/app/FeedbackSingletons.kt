/*
 * Keeps the feedback screen's fixed texts and a loading row as composable lambdas held in one
 * object, so each is created once and every caller gets the same instance. Lambdas typed with
 * RowScope fit button content slots, the LazyItemScope one fits a lazy list item, and the plain
 * ones fit title, label or placeholder slots.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object FeedbackSingletons {
    val reportTitle: @Composable () -> Unit = { Text("Zgłoś błąd albo uwagę") }
    val shortLabel: @Composable () -> Unit = { Text("Krótko") }
    val detailsLabel: @Composable () -> Unit = { Text("Szczegóły") }
    val detailsPrompt: @Composable () -> Unit = { Text("Co robiłeś, co się stało, czego się spodziewałeś…") }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Anuluj") }
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Zamknij") }
    /**
     * A full-width padded box centres the spinner, so it fills one lazy list entry as a loading
     * row.
     */
    val progressItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
    val copyButtonLabel: @Composable RowScope.() -> Unit = { Text("Kopiuj") }
    val fullContentButtonLabel: @Composable RowScope.() -> Unit = { Text("Pełna treść ›") }
    /**
     * Same wording as reportTitle, but typed for a button's row content.
     */
    val filledTonalButtonLabel: @Composable RowScope.() -> Unit = { Text("Zgłoś błąd albo uwagę") }
}
