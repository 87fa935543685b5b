/*
 * An info icon toggles a popup bubble holding `text`. The `open` flag lives only in this
 * composition, so each InfoDot has its own popup.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

/** Ikona ⓘ; dotknięcie pokazuje objaśnienie w dymku, dotknięcie obok go zamyka. */
@Composable
fun InfoDot(text: String) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Toggling, rather than only opening, lets a second tap on the icon close the bubble.
        IconButton(onClick = { open = !open }) {
            Ic(Icons.Outlined.Info, 20.dp, tint = MaterialTheme.colorScheme.onSurfaceVariant, contentDescription = "Objaśnienie")
        }
        // Inside the Box, the popup is anchored to the top end of the icon. A tap outside it calls
        // onDismissRequest, which clears `open`.
        if (open) Popup(alignment = Alignment.TopEnd, onDismissRequest = { open = false }) {
            // The bubble is capped at 300 dp wide, so long text wraps. On the inverseSurface
            // color, the default content color is the matching inverse text color.
            Surface(
                Modifier.widthIn(max = 300.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.inverseSurface,
                shadowElevation = 4.dp,
            ) {
                Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
