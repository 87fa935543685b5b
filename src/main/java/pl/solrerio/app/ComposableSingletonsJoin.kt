/*
 * Holds composable lambdas, each showing one fixed Polish label; as object properties they are
 * built once and reused instead of being recreated on every recomposition.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsJoin {
    internal val inviteLinkLabel: @Composable () -> Unit = {
        Text("Link albo kod zaproszenia")
    }

    internal val joinFromInviteText: @Composable () -> Unit = {
        Text("Dołącz z zaproszenia")
    }

    /**
     * The RowScope receiver lets this lambda fill Row-based slots such as a Material3 button's
     * content.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val scanQrButtonText: @Composable RowScope.() -> Unit = {
        Text("Skanuj kod QR")
    }
}
