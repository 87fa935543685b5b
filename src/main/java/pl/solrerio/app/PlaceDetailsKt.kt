/*
 * Compose helpers for a place's details screen: a recent-visits list that loads in the background
 * and renders only once data exists, a weather-code-to-emoji mapping, auto-shrinking single-line
 * text, and number formatting that shows a dash for missing values.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recent visits of a place; shows nothing until loaded or when there are none.
@Composable
internal fun PlaceVisitsList(place: UserPlace) {
    val ctx = LocalContext.current
    // Keying on place.id resets the list to null when the place changes, so the previous place's
    // visits never show while the new ones load.
    var visits by remember(place.id) { mutableStateOf<List<PlaceVisit>?>(null) }
    // Loading runs on the IO dispatcher; only a successful result is stored, so on failure visits
    // stays null and the section stays hidden.
    LaunchedEffect(place.id) { withContext(Dispatchers.IO) { PlaceVisitsLoader(ctx, place).run() }.onSuccess { visits = it } }
    // Null means not yet loaded; returning early makes the composable emit nothing.
    val list = visits ?: return
    if (list.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Ostatnie wizyty", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
        list.forEach { v ->
            val txt = buildString {
                append(if (v.me) "Ty" else v.user)
                append(" · ").append(whenTxt(v.at))
                v.leftAt?.let {
                    val t = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                    // leftAt is epoch millis shown in the device zone as an end time, e.g. 14:05
                    // appends "–14:05".
                    append(String.format("–%d:%02d", t.hour, t.minute))
                }
                v.purpose?.let { append(" · ").append(it) }
            }
            Text(txt, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Weather code -> one weather-icon emoji; [day] picks the daytime variant.
fun weatherIcon(code: Int, day: Boolean = true): String = when (code) {
    // Only codes 0–2 have night variants; every other code shows the same icon day or night.
    0 -> if (day) "☀️" else "🌙"
    1, 2 -> if (day) "🌤️" else "☁️"
    3 -> "☁️"
    45, 48 -> "🌫️"
    in 51..57 -> "🌦️"
    in 61..67 -> "🌧️"
    in 71..77, 85, 86 -> "🌨️"
    in 80..82 -> "🌦️"
    in 95..99 -> "⛈️"
    else -> "🌡️"
}

// Single-line text that shrinks down to 8.sp to fit.
@Composable
internal fun CellText(s: String, style: TextStyle, color: Color) =
    BasicText(
        text = s,
        style = style.copy(color = color),
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = style.fontSize),
    )

/**
 * Null gives "–"; otherwise rounds to a whole number, e.g. 12.6 gives "13".
 */
internal fun f0(v: Double?): String = v?.let { String.format(PL, "%.0f", it) } ?: "–"

/**
 * Same as f0 but with one decimal digit, e.g. 12.64 shows 12.6.
 */
internal fun f1(v: Double?): String = v?.let { String.format(PL, "%.1f", it) } ?: "–"
