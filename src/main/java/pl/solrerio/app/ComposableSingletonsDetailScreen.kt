/*
 * Holds a fixed composable label typed for RowScope, so it fits a button's row content slot.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDetailScreen {
    internal val visitPurposeButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("🎯 Cel wizyty i uwagi…")
    }
}
