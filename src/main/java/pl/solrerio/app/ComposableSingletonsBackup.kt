/*
 * Holds fixed slot content for backup restore: row-scoped button labels for cancelling and three
 * restore choices, a dialog title, a location label and an empty slot. Each is a top-level lambda
 * created once and reused across compositions.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal val backupLocationLabel: @Composable RowScope.() -> Unit = {
    Text("Kopia lokalizacji")
}

// Slot content that renders nothing.
@Suppress("ktlint")
internal val backupEmptyContent: @Composable () -> Unit = {
}

@Suppress("ktlint")
internal val backupCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

@Suppress("ktlint")
internal val backupOverwriteLabel: @Composable RowScope.() -> Unit = {
    Text("Dodaj i nadpisz różne")
}

@Suppress("ktlint")
internal val backupAddNewLabel: @Composable RowScope.() -> Unit = {
    Text("Dodaj nowe")
}

@Suppress("ktlint")
internal val backupOnlyNewLabel: @Composable RowScope.() -> Unit = {
    Text("Tylko nowe")
}

/**
 * Same text as backupCancelLabel, but kept as its own value so either can change alone.
 */
@Suppress("ktlint")
internal val backupCancelRestoreLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

@Suppress("ktlint")
internal val backupRestoreTitle: @Composable () -> Unit = {
    Text("Przywracanie z kopii")
}
