/*
 * Holds the trash screen's spinner, action icons, dialog titles and button labels as lambdas in
 * object properties. Each lambda is built once when the object initialises and is then reused. The
 * icon and title lambdas take no receiver. The button labels use a RowScope receiver, so they fit
 * a button's content slot. Theme colors are read during composition: primary marks restoring and
 * error marks every destructive action.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, state-free composable content used by the trash list and its dialogs. */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsTrash {
    /**
     * The padding here is 8.dp, half the 16.dp used by the task list's loading item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.CircularProgressIndicator(
            modifier = Modifier.padding(8.dp),
        )
    }

    /**
     * contentDescription gives accessibility services the label they announce, since the icon has
     * no visible text of its own.
     */
    internal val restoreIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Przywróć",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val purgeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Usuń trwale",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * This has the same content as emptyTrashCancelButtonText but is a separate instance. Changing
     * one label leaves the other dialog untouched.
     */
    internal val purgeCancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Anuluj",
        )
    }

    internal val purgeConfirmButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Usuń trwale",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val purgeDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Usunąć trwale?",
        )
    }

    internal val emptyTrashCancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Anuluj",
        )
    }

    /**
     * The text and color match emptyTrashConfirmButtonText, yet the two remain independent
     * properties. To keep the trigger button and the dialog's confirm button consistent, edit
     * both.
     */
    internal val emptyTrashButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Opróżnij kosz",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * With no receiver, this fits a dialog title slot rather than a button's RowScope content.
     */
    internal val emptyTrashDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Opróżnić cały kosz?",
        )
    }

    internal val emptyTrashConfirmButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Opróżnij kosz",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
