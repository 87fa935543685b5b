/*
 * Holds the event log screen's copy and clear button contents as single shared composable lambdas.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EventLogScreenSingletons {
    /**
     * The leading space keeps the label apart from the icon.
     */
    val copyButtonContent: @Composable RowScope.() -> Unit = { CopyIcon(); Text(" Kopiuj") }
    val clearButtonContent: @Composable RowScope.() -> Unit = { Text("Wyczyść") }
}
