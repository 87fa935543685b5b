package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each content is one lambda created with the object, so every call site shares the same instance.
 */
object OfflineMaps {
    internal val mapIcon: @Composable () -> Unit = { Ic(R.drawable.ic_map, size = 18.dp, contentDescription = "Mapa offline") }

    /**
     * The RowScope receiver fits these to a Button's content slot; here the pin icon and a 4 dp
     * gap precede the label.
     */
    internal val yesButton: @Composable RowScope.() -> Unit = {
        Ic(R.drawable.ic_pin, size = 18.dp)
        Spacer(Modifier.width(4.dp))
        Text("Ja")
    }

    internal val objectButton: @Composable RowScope.() -> Unit = {
        Text("◎ Obiekt")
    }

    internal val openButton: @Composable RowScope.() -> Unit = {
        FitText("Otwórz")
    }

    internal val refreshButton: @Composable RowScope.() -> Unit = {
        FitText("Odśwież")
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Przerwij")
    }

    internal val closeButton: @Composable RowScope.() -> Unit = {
        Text("Zamknij")
    }

}
