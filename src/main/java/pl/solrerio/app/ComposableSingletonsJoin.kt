package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held in an object, each lambda is created once and every caller shares that same instance.
 */
internal object `ComposableSingletons$JoinKt` {
    internal val `lambda$-141453344`: @Composable () -> Unit = {
        Text("Link albo kod zaproszenia")
    }

    internal val `lambda$1374068111`: @Composable () -> Unit = {
        Text("Dołącz z zaproszenia")
    }

    internal val `lambda$1812675146`: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val `lambda$-1880511176`: @Composable RowScope.() -> Unit = {
        Text("Skanuj kod QR")
    }
}
