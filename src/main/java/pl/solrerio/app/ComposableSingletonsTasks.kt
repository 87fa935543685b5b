/*
 * Holds label, progress and title composables as lambdas stored in object properties. Each
 * property is created once, when the object is first used, so every reader gets the same lambda
 * instance. The receiver type decides where a lambda can be invoked: LazyItemScope for a lazy list
 * item, RowScope for button content, and no receiver for a title slot.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, state-free composable content used by the task list and its delete dialog. */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsTasks {
    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item, for
     * example as the content of item(...). The 16.dp padding spaces the spinner from the
     * neighbouring rows.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.CircularProgressIndicator(
            modifier = Modifier.padding(16.dp),
        )
    }

    internal val mapButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Mapa",
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Anuluj",
        )
    }

    /**
     * The error color is read from MaterialTheme each time this composes, not once when the object
     * is created. It therefore follows whatever theme is active where the button is shown.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Usuń",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteTaskTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Usunąć zadanie?",
        )
    }
}
