/*
 * Holds fixed composable content for an archive list. Two lambdas need a LazyItemScope receiver
 * and run as list items: a muted explanatory text and a padded spinner. One draws a primary-tinted
 * restore icon, and one is a row-scoped hint label. Each is a top-level value, so the same lambda
 * is reused on every composition.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal val archiveDescription: @Composable LazyItemScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography.bodySmall
    Text(
        text = "Rzeczy przeniesione do archiwum – nic tu nie jest usunięte. Przejazdy przywrócisz przyciskiem ↻ albo w Przejazdach (filtr „Archiwum”, przesunięcie w prawo).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = bodySmall,
    )
}

/**
 * The 8 dp padding leaves space on all sides of the spinner.
 */
internal val archiveLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier
            .padding(
                8.dp
            ),
    )
}

/**
 * The content description names the icon for accessibility services, since it has no visible text.
 */
internal val archiveRestoreIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Przywróć",
        tint = MaterialTheme.colorScheme.primary,
    )
}

internal val archiveAdminHintLabel: @Composable RowScope.() -> Unit = {
    Text("Przywróć albo usuń trwale – Administracja")
}
