/*
 * Shows three chip rows for the light band, the dark band and the accent, all taken from Schemes.
 * Below them are a button that clears the scheme and, on API 31 and up, a wallpaper-colors switch.
 * Each chip reads UiState.scheme to decide whether it is selected. A click copies one field into a
 * base scheme and passes the result to Schemes.set. The base is the current scheme, or the palette
 * defaults when none is set. The switch writes the same value to UiState and to Prefs, so the
 * in-memory flag and the stored one stay in step.
 */
package pl.solrerio.app

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Schemat kolorów konta w „Więcej": pas jasny, pas ciemny i akcent z [Schemes], bez schematu, oraz
 * kolory tapety (Android 12 i nowsze). Wybór działa od razu i idzie do konta ([Schemes.set]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SchemeChooser() {
    val ctx = LocalContext.current
    // cur is null when no scheme is chosen. Every selected test such as cur?.light == k is then
    // false for any non-null key, so no chip in any row shows as selected until the first pick.
    val cur = UiState.scheme
    // Pierwszy wybór uzupełnia pozostałe dwa pasy domyślnymi dla palety.
    val base = cur ?: Schemes.defaults(Prefs(ctx).palette)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Schemat kolorów", style = MaterialTheme.typography.bodyMedium)
        Text("Jasny", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // (k, s) destructures each entry into its key and its scheme. The key goes into the
            // copy and the comparison, and s.bg colors the chip's dot.
            Schemes.LIGHT.forEach { (k, s) -> SchemeChip(s.name, s.bg, cur?.light == k) { Schemes.set(ctx, base.copy(light = k)) } }
        }
        Text("Ciemny", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Schemes.DARK.forEach { (k, s) -> SchemeChip(s.name, s.bg, cur?.dark == k) { Schemes.set(ctx, base.copy(dark = k)) } }
        }
        Text("Akcent", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Accent chips take their swatch from the accent's light color. A click changes only
            // the accent field and keeps the chosen light and dark bands.
            Schemes.ACCENT.forEach { (k, a) -> SchemeChip(a.name, a.light, cur?.accent == k) { Schemes.set(ctx, base.copy(accent = k)) } }
        }
        // Disabled while cur is null, since there is nothing to clear. Clearing passes null to
        // Schemes.set instead of a copied scheme.
        OutlinedButton(onClick = { Schemes.set(ctx, null) }, enabled = cur != null) { Text("Bez schematu") }
        if (Build.VERSION.SDK_INT >= 31) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kolory z tapety", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // wallpaperColors can be null, true or false. Only true counts as checked, so an
            // unloaded null shows the switch off.
            Switch(checked = UiState.wallpaperColors == true,
                onCheckedChange = { UiState.wallpaperColors = it; Prefs(ctx).wallpaperColors = it })
        }
    }
}

/**
 * Draws a FilterChip whose leading icon is a 16 dp circle filled with the given color. The
 * selected state comes from the caller and is not tracked here.
 */
@Composable
private fun SchemeChip(name: String, color: Color, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(name) },
        leadingIcon = { Box(Modifier.size(16.dp).background(color, CircleShape)) })
}
