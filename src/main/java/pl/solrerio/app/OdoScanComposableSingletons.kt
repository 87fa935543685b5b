/*
 * Shares composable label lambdas, each created once with the object: button content for the
 * accept and cancel actions, plus title and field-label text.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OdoScanComposableSingletons {
    val useButtonText: @Composable RowScope.() -> Unit = {
        Text("Użyj")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    val odometerFromPhotoTitle: @Composable () -> Unit = {
        Text("Stan licznika ze zdjęcia")
    }

    /**
     * The field label states that the value is in kilometres.
     */
    val odometerLabel: @Composable () -> Unit = {
        Text("Stan licznika (km)")
    }
}
