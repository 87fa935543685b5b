/*
 * Draws one task row for a Marker as a Compose card: a checkbox that reports to onToggle, a
 * clickable note area that reports to onEdit with a metadata line under it, and a row of action
 * buttons. The metadata line is built as a list in which absent fields become null and are dropped
 * by listOfNotNull, so only set fields appear, in a fixed order. Timestamps are epoch
 * milliseconds, shown in the device zone with one shared formatter. The team dialog's open flag is
 * local remembered state that lives only while the row is composed and the marker qualifies.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.text.isBlank

/**
 * Day, month and 24-hour time with no year, so a marker made on 5 March at 14:07 local time shows
 * "05.03, 14:07".
 */
private val markerTime: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM, HH:mm").withLocale(Locale("pl"))

/**
 * Read once when the file is first used, so a change of device time zone while the process runs is
 * not reflected in the rows.
 */
private val markerZone: ZoneId = ZoneId.systemDefault()

/**
 * Wiersz zadania na liście: odhaczenie, notatka z linią metadanych i przyciski akcji.
 */
@Composable
internal fun MarkerRow(m: Marker, onToggle: () -> Unit, onEdit: () -> Unit, onGuide: () -> Unit) {
    // Captured during composition because CompositionLocals cannot be read inside the click
    // lambdas that later pass it to navigateTo and shareMarker.
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = scheme.surfaceContainerHighest) {
        Column(Modifier.padding(start = 4.dp, top = 4.dp, end = 8.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value is ignored; onToggle decides the new state, and the box keeps
            // showing m.done until the caller supplies a changed marker.
            Checkbox(checked = m.done, onCheckedChange = { onToggle() })
            Column(
                Modifier
                    .weight(1f)
                    .clickable(onClick = onEdit)
                    .padding(vertical = 4.dp),
            ) {
                // Blank covers empty and whitespace-only notes, and these get the tap-to-add
                // prompt instead of the text.
                val note = m.note
                Text(
                    if (note.isBlank()) "(bez notatki – dotknij, żeby dopisać)" else note,
                    color = when {
                        // Done is checked first, so a finished marker with a blank note is dimmed
                        // rather than tinted tertiary.
                        m.done -> scheme.onSurfaceVariant
                        m.note.isBlank() -> scheme.tertiary
                        else -> scheme.onSurface
                    },
                    fontWeight = if (m.done) FontWeight.Normal else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Linia metadanych: pola bez wartości są pomijane.
                IconLine(
                    listOfNotNull(
                        if (m.whole) Seg(Icons.Filled.Home, "cała lokalizacja") else null,
                        if (!m.mine && m.author != null)
                            Seg(Icons.Filled.Person, m.author) else null,
                        Seg(null, markerTime.format(Instant.ofEpochMilli(m.createdAt).atZone(markerZone))),
                        m.updatedBy?.let { Seg(null, "zmienił(a) $it") },
                        if (m.sharedWith.isNotEmpty()) Seg(R.drawable.ic_group, m.sharedWith.joinToString(", ") { it.second }) else null,
                        m.accuracyM?.let { Seg(null, "±${it.roundToInt()} m") },
                        m.doneAt?.let { Seg(null, "zrobione ${markerTime.format(Instant.ofEpochMilli(it).atZone(markerZone))}") },
                        if (m.photos > 0) Seg(R.drawable.ic_camera, m.photos.toString()) else null,
                        if (m.pending) Seg(null, "czeka na wysłanie") else null,
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
        // Przyciski akcji pod wierszem.
        Row(
            Modifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Vertical padding is zero to keep the buttons compact, while each button's
            // heightIn(min = 48.dp) still keeps its touch target at least 48 dp tall.
            val small = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            // Prowadzenie tylko do punktu, nie do całej lokalizacji.
            if (!m.whole) {
                // Only markers that are a point, not a whole location, get this button.
                TextButton(onClick = onGuide, contentPadding = small, modifier = Modifier.heightIn(min = 48.dp)) {
                    Icon(Icons.Filled.Navigation, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Prowadźmy")
                }
            }
            // A blank note falls back to "Zadanie" as the destination label, and the marker's lat
            // and lon are passed with it.
            TextButton(onClick = { navigateTo(context, m.note.ifBlank { "Zadanie" }, m.lat, m.lon) }, contentPadding = small, modifier = Modifier.heightIn(min = 48.dp)) {
                Icon(Icons.Filled.Navigation, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Nawiguj")
            }
            // The whole marker is handed over, not just its coordinates.
            TextButton(onClick = { shareMarker(context, m) }, contentPadding = small, modifier = Modifier.heightIn(min = 48.dp)) {
                Icon(Icons.Filled.Share, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Udostępnij")
            }
            // Zespół tylko dla własnych zadań, które nie czekają już w kolejce.
            if (m.mine && !m.pending) {
                // Because remember sits inside the if, the flag is dropped if the marker becomes
                // pending or not the user's own, which also closes an open dialog.
                var team by remember { mutableStateOf(false) }
                TextButton(onClick = { team = true }, contentPadding = small, modifier = Modifier.heightIn(min = 48.dp)) {
                    // With nobody shared the label is "Zespół"; with three people in sharedWith it
                    // reads "3".
                    Ic(R.drawable.ic_group, 16.dp); Spacer(Modifier.width(4.dp)); Text(if (m.sharedWith.isEmpty()) "Zespół" else m.sharedWith.size.toString())
                }
                // The dismiss lambda resets the flag, which is the only way the dialog closes
                // while the row stays eligible.
                if (team) MarkerTeamDialog(m) { team = false }
            }
        }
        }
    }
}
