/*
 * Keeps two parameterless composable lambdas, created once in this object, that draw white content
 * for reuse as slot arguments.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDocCamera {
    internal val closeButtonText: @Composable () -> Unit = @Composable {
        Text("✕", color = Color.White, fontSize = 18.sp)
    }
    /**
     * A null content description leaves the icon unlabelled for accessibility services, and its
     * size is fixed at 22 dp.
     */
    internal val shotsPlaceholderIcon: @Composable () -> Unit = @Composable {
        Icon(painterResource(R.drawable.ic_image), null, modifier = Modifier.size(22.dp), tint = Color.White)
    }
}
