/*
 * Holds fixed Polish labels as composable lambdas for button, chip, title and placeholder slots,
 * all kept in one internal object. Each property is built once, when the object is first used, so
 * every caller passes the same lambda instance on each recomposition rather than a new one.
 * Lambdas with a RowScope receiver fit row-scoped content slots, while the others fit slots that
 * take no receiver. Nothing here keeps state or needs calls in any order.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The suppression turns off function-naming lint checks for the members of this object.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsMarkerUi {
    val addWholePlaceButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "＋ Całość")
        }

    val allMembersChipLabel: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Wszyscy")
        }

    val notePlaceholder: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Notatka, np. „kontrola zamka bramy wjazdowej”")
        }

    val shareCancelButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val closeButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Zamknij")
        }

    val deleteTaskTitle: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Usunąć zadanie?")
        }

    val navigateButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Nawiguj")
        }

    val shareTaskTitle: @Composable (() -> Unit) =
        @Composable {
            Text(text = "Udostępnij zadanie")
        }

    val cancelButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val deleteButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The color is read from MaterialTheme when this lambda composes, so it follows
            // whichever color scheme is active then, not one fixed when the object was built.
            Text(text = "Usuń", color = MaterialTheme.colorScheme.error)
        }

    val secondNavigateButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Nawiguj")
        }

    val secondCancelButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Anuluj")
        }

    val guideButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // This call composes first in the row, so the label text comes after it.
            Ic(R.drawable.ic_navigation, 16.dp)
            // Puts a 4 dp horizontal gap between the preceding item and the label.
            Spacer(Modifier.width(4.dp))
            Text(text = "Prowadź")
        }

    val shareSaveButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Zapisz")
        }

    val sendButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "Wyślij")
        }

    val secondDeleteButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            // As in deleteButtonText, the error color comes from the theme active when this
            // composes.
            Text(text = "Usuń", color = MaterialTheme.colorScheme.error)
        }
}
