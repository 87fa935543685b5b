/*
 * Two composable lambdas, created once, supply fixed text: one needs a RowScope receiver, one
 * needs none.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal val aboutCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Zamknij")
}

internal val aboutChangelogLabel: @Composable () -> Unit = {
    Text("Dziennik zmian")
}
