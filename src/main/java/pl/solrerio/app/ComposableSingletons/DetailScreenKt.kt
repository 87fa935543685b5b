package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This content reads no state, so one shared instance serves every recomposition.
 */
object `ComposableSingletons$DetailScreenKt` {
    internal val `lambda$-1544329869`: @Composable RowScope.() -> Unit = @Composable {
        Text("🎯 Cel wizyty i uwagi…")
    }
}
