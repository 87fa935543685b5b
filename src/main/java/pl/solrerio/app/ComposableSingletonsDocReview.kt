/*
 * Keeps three composable lambdas built once: two RowScope labels passing fixed text to FitText,
 * and a centered white cross.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object ComposableSingletonsDocReview {
    /**
     * The RowScope receiver lets these two labels fill button row content slots.
     */
    internal val discardButtonText: @Composable RowScope.() -> Unit = @Composable {
        FitText("Odrzuć")
    }
    internal val saveAndNextButtonText: @Composable RowScope.() -> Unit = @Composable {
        FitText("Zapisz i następne")
    }
    internal val discardCrossContent: @Composable () -> Unit = @Composable {
        // Centers the cross when constraints make the box larger than the text.
        Box(contentAlignment = Alignment.Center) {
            Text("✕", color = Color.White, fontSize = 18.sp)
        }
    }
}
