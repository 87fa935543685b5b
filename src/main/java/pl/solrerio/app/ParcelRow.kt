/*
 * Loads the land plots for one place off the main thread and shows the loading, error, empty or
 * loaded state as a single compact row. Load results go into two pieces of Compose state, both
 * keyed on placeId. When plots are found, a tappable summary row toggles an animated list of them.
 * Each plot in that list copies its teryt value to the clipboard on tap and has a button that
 * opens it in a map.
 */
package pl.solrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This part of the file shows one composable that lists the land plots (parcels)
// of a place: it loads them in the background and shows a summary line that expands
// into the individual plots; tapping a plot copies its TERYT identifier.
@Composable
internal fun ParcelRow(placeId: Int) {
    val ctx = LocalContext.current
    // A null list means the load has not finished yet. Keying remember on placeId clears both this
    // and the error when the place changes, so stale plots are never shown for a new id.
    var parcels by remember(placeId) { mutableStateOf<List<Parcel>?>(null) }
    var error by remember(placeId) { mutableStateOf<String?>(null) }
    // The effect is keyed on the same id, so a new placeId cancels the old load and starts a fresh
    // one. runCatching wraps the IO call, so an exception becomes a Result instead of crashing the
    // composition.
    LaunchedEffect(placeId) {
        withContext(Dispatchers.IO) { runCatching { Remote.placeParcels(ctx, placeId) } }
            .onSuccess { parcels = it }
            .onFailure { error = it.message ?: it.toString() }
    }
    val small = MaterialTheme.typography.bodySmall
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    // Branch order matters: a failed load leaves parcels null, so the error check must come before
    // the loading check or the row would show loading forever.
    when {
        error != null -> IcText(R.drawable.ic_ruler, "Działka: $error",
            style = small, color = variant, iconSize = 16.dp)
        parcels == null -> IcText(R.drawable.ic_ruler, "Działka: sprawdzam w ewidencji…",
            style = small, color = variant, iconSize = 16.dp)
        // parcels is a delegated var and cannot be smart-cast, hence the explicit non-null
        // assertion after the null branch above.
        parcels!!.isEmpty() -> IcText(R.drawable.ic_ruler,
            "Działka: nie znaleziono w ewidencji",
            style = small, color = variant, iconSize = 16.dp)
        else -> {
            val list = parcels!!
            // Starts collapsed and resets to collapsed whenever placeId changes.
            var expanded by remember(placeId) { mutableStateOf(false) }
            Column {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .clickable { expanded = !expanded }
                        .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One plot numbered 12/3 in region Wola gives "Działka 12/3 · obręb Wola".
                    // Three plots give "Działki (3): " followed by the three numbers joined with
                    // commas.
                    val summary = if (list.size == 1)
                        "Działka ${list[0].number} · obręb ${list[0].region}"
                    else "Działki (${list.size}): " + list.joinToString(", ") { it.number }
                    IcText(R.drawable.ic_ruler, summary,
                        style = MaterialTheme.typography.bodyMedium,
                        iconSize = 16.dp, modifier = Modifier.weight(1f))
                    ExpandArrow(expanded)
                }
                SmoothExpand(expanded) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        if (list.size > 1) Text(
                            "Obiekt leży na kilku działkach", style = small,
                            fontWeight = FontWeight.Medium,
                        )
                        list.forEach { p ->
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    val cm = ctx.getSystemService(ClipboardManager::class.java)
                                    // The clip is labelled "Działka" and holds only the teryt
                                    // string.
                                    cm.setPrimaryClip(ClipData.newPlainText("Działka", p.teryt))
                                    Toast.makeText(ctx, "Skopiowano ${p.teryt}",
                                        Toast.LENGTH_SHORT).show()
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // With a single plot the number line is skipped because the
                                    // summary row already shows it. With several, a pinned plot
                                    // gets a pin marker and the others get a bullet.
                                    if (list.size > 1)
                                        Text((if (p.pin) "📍 " else "• ") +
                                                "${p.number} · obręb ${p.region}",
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontWeight = FontWeight.Medium))
                                    Text("gm. ${p.commune}, pow. ${p.county} · ${p.teryt}",
                                        color = variant, style = small)
                                }
                                // This is a separate click target from the row, so opening the map
                                // does not copy the teryt.
                                TextButton(onClick = { openParcelMap(ctx, p) }) {
                                    Text("Mapy")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
