/*
 * Picks one of three views from two shared mutable states: an error line when weatherError holds
 * text, a spinner while weather is null, otherwise the full readout. The error check runs first,
 * so an existing weather value stays hidden while any error is set. The wide flag only scales
 * padding, spacing, font sizes and typography. The storm level chooses both the colour and the
 * wording of the storm line, and stormyDay forces the radiation stat to appear.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Weather section of the place screen: the current conditions, hourly
// forecast and storm risk, with their error and loading states.
@Composable
internal fun PlaceWeatherContent(wide: Boolean, scheme: ColorScheme, weather: MutableState<Weather?>, weatherError: MutableState<String?>, stormyDay: Boolean) {
    // Reading value during composition subscribes this composable, so writing a new Weather or
    // error recomposes it.
    val w = weather?.value
    Column(Modifier.padding(if (wide) 16.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(if (wide) 12.dp else 8.dp)) {
        if (weatherError?.value != null) {
            Text("Pogoda niedostępna: ${weatherError?.value}", color = scheme.error, style = MaterialTheme.typography.bodySmall)
        } else if (w == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("  Pobieram pogodę…", style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(weatherIcon(w.code, w.isDay), fontSize = if (wide) 46.sp else 34.sp)
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text("${f1(w.temp)}°C", style = if (wide) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    // The felt temperature suffix is appended only when feels is non-null;
                    // otherwise the description stands alone.
                    Text(w.desc + (w.feels?.let { " · odczuwalna ${f0(it)}°" } ?: ""), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Stat("💧", "${f0(w.humidity)}%", wide)
                Stat("🌧️", "${f1(w.precip)} mm", wide)
                Stat("☁️", "${f0(w.cloud)}%", wide)
                // Gusts are appended after the wind direction only when present, so a null gusts
                // value leaves just speed and direction.
                Stat("💨", "${f0(w.wind)} km/h ${w.windFrom}" + (w.gusts?.let { ", porywy ${f0(it)}" } ?: ""), wide)
                // A null radiation counts as 0 here, so it is shown only when it is positive or
                // when stormyDay is set. On a stormy day it shows even if the value is null.
                if (stormyDay || (w.radiation ?: 0.0) > 0) {
                    Stat("☀️", "${f0(w.radiation)} W/m²", wide)
                }
            }
            // Only levels 3 and 2 get accent colours; 1, 0 and any other value use
            // onSurfaceVariant.
            val stormColor = when (w.stormLevel) {
                3 -> scheme.error
                2 -> scheme.tertiary
                else -> scheme.onSurfaceVariant
            }
            // Godzina, od której spodziewana jest burza, jeśli jest znana.
            val stormWhen = w.stormAt?.let { " od $it" } ?: ""
            // The start hour is added only for levels 3 and 2, and level 1 ignores stormAt. Any
            // value outside 1 to 3 shows the no-storm line.
            val stormText = when (w.stormLevel) {
                3 -> "⛈️ Burza prognozowana$stormWhen"
                2 -> "⚡ Ryzyko burzy: umiarkowane$stormWhen"
                1 -> "Ryzyko burzy: niskie"
                else -> "Bez burz w najbliższych 12 h"
            }
            // Semibold applies to any level of 2 or more.
            Text(stormText, style = MaterialTheme.typography.bodyMedium, color = stormColor, fontWeight = if (w.stormLevel >= 2) FontWeight.SemiBold else FontWeight.Normal)
            // Prognoza godzinowa — sześć kolejnych godzin, z pominięciem pierwszej.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // With fewer than seven entries fewer columns appear. Each column has weight 1f,
                // so three entries give two columns of half the width each.
                w.hours.drop(1).take(6).forEach { h ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        CellText(h.time, if (wide) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall, scheme.onSurfaceVariant)
                        Text(weatherIcon(h.code), fontSize = if (wide) 24.sp else 18.sp, maxLines = 1)
                        CellText("${f0(h.temp)}°", if (wide) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelMedium, scheme.onSurface)
                        CellText("${f0(h.precipProb)}%", MaterialTheme.typography.labelSmall, scheme.onSurfaceVariant)
                    }
                }
            }
            // takeLast(5) keeps only the last five characters, so a time ending in "T14:00" shows
            // as "14:00"; a shorter string is shown whole.
            Text("Open-Meteo · stan na ${w.time.takeLast(5)}", style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
        }
    }
}
