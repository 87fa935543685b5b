/*
 * Covers the whole screen and asks for unlock through AppLock.prompt, once when the overlay first
 * composes and again on each button tap. A successful result sets AppLock.locked to false, and a
 * failed one leaves it unchanged so the user can tap to retry. Touches on the cover are swallowed
 * so nothing beneath it reacts.
 */
package pl.solrerio.app

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Zasłona blokady aplikacji: od razu pyta o biometrię / PIN urządzenia, „Odblokuj" pyta ponownie. */
@Composable
fun LockOverlay() {
    // The cast requires the composition to be hosted directly by an Activity; any other context
    // throws ClassCastException.
    val activity = LocalContext.current as Activity
    // Remembered per activity so the automatic prompt and the button share one callback instead of
    // building a new lambda on each recomposition.
    val unlock = remember(activity) { { AppLock.prompt(activity) { ok -> if (ok) AppLock.locked = false } } }
    // Keyed on Unit, so the prompt fires once when the overlay enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { unlock() }
    Box(
        Modifier
            .fillMaxSize()
            .background(SplashBg)
            // pochłania dotyk, żeby nic pod zasłoną nie dało się kliknąć
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
            // appLockUnlockLabel supplies the button content, and the tap runs the same unlock as
            // the automatic prompt.
            Button(onClick = unlock, content = appLockUnlockLabel)
        }
    }
}
