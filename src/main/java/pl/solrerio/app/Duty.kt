package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept as top-level values that capture nothing, so every use passes the same lambda instance.
 * Error colour marks deletion as the destructive choice.
 */
private val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Usuń", color = MaterialTheme.colorScheme.error)
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

private val deleteDialogText: @Composable () -> Unit = {
    Text("Usunąć dyżur?")
}

private val writeDutyLabel: @Composable RowScope.() -> Unit = {
    Text("Wpisz dyżur")
}

/**
 * Full width with centred content keeps the spinner in the middle of the row, not at its start.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

private val upcomingHeader: @Composable LazyItemScope.(Int) -> Unit = {
        Text(
            "Nadchodzące",
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
    }

private val pastHeader: @Composable LazyItemScope.(Int) -> Unit = {
        Text(
            "Minione",
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall
        )
    }

/**
 * The quoted label must stay equal to the text of writeDutyLabel, or the hint names a button that
 * isn't there.
 */
private val emptyHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Nic nie wpisano. „Wpisz dyżur” podpowiada najbliższą sobotę.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

private val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Zapisz")
}

private val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

    private val jaLabel: @Composable () -> Unit = {
    Text("ja")
}

    private val noteLabel: @Composable () -> Unit = {
    Text("Notatka (opcjonalnie)")
}
