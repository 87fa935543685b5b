/*
 * Shows a compact row for a place: a clickable weather chip followed by a muted note saying who
 * visited last and how long ago. Both values load once per place id on the IO dispatcher, one
 * after the other. Each fills its own state only when its load succeeds, so a failed load leaves
 * that part hidden. The caller owns the expanded flag and the click handler.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns an epoch-millis time into relative Polish text: "teraz" under a minute, whole minutes
 * under an hour, whole hours under a day (150 minutes gives "2 h temu"), otherwise a day.month
 * hour:minute date. A future time gives a negative diff, so it also yields "teraz".
 */
private fun agoTxt(ms: Long): String {
    val diff = System.currentTimeMillis() - ms
    val minutes = diff / 60000
    return when {
        diff < 60_000 -> "teraz"
        minutes < 60 -> "${minutes} min temu"
        minutes < 1440 -> "${minutes / 60} h temu"
        else -> SimpleDateFormat("d.MM HH:mm", Locale("pl")).format(Date(ms))
    }
}

@Composable
internal fun PlaceQuickInfo(place: UserPlace, expanded: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed on place.id, so switching places resets both values to null and never shows the old
    // place's data.
    var weather by remember(place.id) { mutableStateOf<Weather?>(null) }
    var lastVisit by remember(place.id) { mutableStateOf<PlaceVisit?>(null) }
    LaunchedEffect(place.id) {
        withContext(Dispatchers.IO) { loadWeatherRemote(context, place) }
            .onSuccess { weather = it }
        // Runs only after the weather load returns, so the visit note cannot appear before the
        // weather attempt ends.
        withContext(Dispatchers.IO) { loadFirstVisit(context, place) }
            .onSuccess { lastVisit = it }
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(verticalAlignment = Alignment.CenterVertically) {
        weather?.let { current ->
            Row(
                verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onClick)
                    .heightIn(min = 40.dp)
                    .padding(end = 8.dp),
            ) {
                // Expanded shows only a label; collapsed shows icon, temperature and a lightning
                // mark when stormLevel is 2 or more.
                val main = if (expanded) "Pogoda"
                else "${weatherIcon(current.code, current.isDay)} ${f0(current.temp)}°C" +
                    if (current.stormLevel >= 2) " · ⚡" else ""
                Text(main, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                ExpandArrow(expanded = expanded, modifier = Modifier.size(20.dp))
            }
        }
        lastVisit?.let { visit ->
            val who = if (visit.me) "Ty" else visit.user
            Text(
                (if (weather != null) "·  " else "") + "ostatnio: $who, ${agoTxt(visit.at)}",
                style = MaterialTheme.typography.bodyMedium, color = muted,
            )
        }
    }
}
