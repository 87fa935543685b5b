/*
 * Fixed text labels for the color picker dialog, held as top-level composable lambdas that take no
 * parameters and read no state.
 */
package pl.solrerio.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

// Button and field labels shared by the color picker dialog.
internal val okLabel: @Composable RowScope.() -> Unit =
    {
        Text("OK")
        Unit
    }

internal val cancelLabel: @Composable RowScope.() -> Unit =
    {
        Text("Anuluj")
        Unit
    }

internal val hexLabel: @Composable () -> Unit =
    {
        Text("HEX")
        Unit
    }

internal val hashPrefixLabel: @Composable () -> Unit =
    {
        Text("#")
        Unit
    }

internal val changeLabel: @Composable RowScope.() -> Unit =
    {
        Text("Zmień")
        Unit
    }
