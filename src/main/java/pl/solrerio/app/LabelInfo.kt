/*
 * Lays out a setting label as one vertically centred row: the title text, then the InfoDot built
 * from info.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Etykieta ustawienia z ikoną ⓘ, która pokazuje objaśnienie. */
@Composable
fun LabelInfo(title: String, info: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // With fill = false, a long title shrinks and wraps so InfoDot keeps its place, while a
        // short title takes only its own width.
        Text(title, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
        InfoDot(info)
    }
}
