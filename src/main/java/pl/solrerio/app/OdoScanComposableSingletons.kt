package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed-text lambdas that capture no state, so one shared instance can serve every composition.
 */
internal object OdoScanComposableSingletons {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("Użyj")
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    val lambda3: @Composable () -> Unit = {
        Text("Stan licznika ze zdjęcia")
    }

    val lambda4: @Composable () -> Unit = {
        Text("Stan licznika (km)")
    }
}
