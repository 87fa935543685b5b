/*
 * Compose UI for a month calendar of distance driven: a heatmap grid whose cell shade grows with
 * each day's kilometres, a one-line month summary, and a card for one chosen day. The caller owns
 * the selection. MonthHeatmap sends a tapped date, or null to deselect, through onSelect, and it
 * outlines only the date passed back in as selected. Numbers and dates are formatted with the PL
 * locale and the plTrips and fmtDuration helpers.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.pow

/**
 * Header labels start on Monday, matching the column offset that MonthHeatmap derives from the ISO
 * day of week.
 */
private val WEEKDAYS = listOf("pn", "wt", "śr", "cz", "pt", "so", "nd")
/**
 * Gives the full weekday name, day number and month name in the PL locale; DaySummaryCard
 * upper-cases the first letter.
 */
private val dayTitleFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", PL)

// ── Heatmap ──────────────────────────────────────────────────────────────────

@Composable
fun MonthHeatmap(
    data: CalendarMonth?, month: YearMonth, selected: LocalDate?, onSelect: (LocalDate?) -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val surfaceLow = MaterialTheme.colorScheme.surfaceContainerHigh
    val today = LocalDate.now()
    // Keeps the divisor at 1 or more, so a missing month or one with no distance cannot divide by
    // zero.
    val maxKm = (data?.maxKm ?: 0.0).coerceAtLeast(1.0)
    // ISO dayOfWeek runs from 1 for Monday to 7 for Sunday, so this is the number of blank cells
    // before the 1st; a month starting on Wednesday gives 2.
    val firstDow = month.atDay(1).dayOfWeek.value - 1   // pon=0
    val days = month.lengthOfMonth()
    // Ceiling division of blank cells plus days by 7; for example 6 blanks and 31 days give (37 +
    // 6) / 7 = 6 rows.
    val rows = (firstDow + days + 6) / 7

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            WEEKDAYS.forEach {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        for (r in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (c in 0 until 7) {
                    // Zero-based day index. It is negative for the leading blanks and at least
                    // days for the trailing ones, and those cells become spacers so every row
                    // keeps seven equal columns.
                    val idx = r * 7 + c - firstDow
                    if (idx !in 0 until days) {
                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                        continue
                    }
                    val date = month.atDay(idx + 1)
                    val km = data?.days?.get(date)?.km ?: 0.0
                    // Alpha is 0.22 + 0.78·(km/maxKm)^0.6, so any driven day is clearly tinted and
                    // the exponent lifts short distances. At a quarter of maxKm, 0.25^0.6 ≈ 0.435
                    // gives alpha ≈ 0.56. Compositing over surfaceLow makes the colour opaque, so
                    // its luminance is meaningful.
                    val bg = if (km <= 0) surfaceLow
                             else accent.copy(alpha = (0.22f + 0.78f * (km / maxKm).pow(0.6).toFloat())
                                        .coerceAtMost(1f))
                                        .compositeOver(surfaceLow)
                    // Picks a dark or a light label from the blended background so the numbers
                    // stay readable on both pale and strong shades.
                    val labelColor = if (bg.luminance() > 0.45f) Color(0xFF1D1B18) else Color(0xFFF3F1EC)
                    val shape = RoundedCornerShape(8.dp)
                    val m = Modifier.weight(1f).aspectRatio(1f).clip(shape).background(bg)
                        .let { mm ->
                            when (date) {
                                // Selected is matched before today, so a selected today shows only
                                // the thicker selection border.
                                selected -> mm.border(2.dp, MaterialTheme.colorScheme.onSurface, shape)
                                today -> mm.border(1.dp, MaterialTheme.colorScheme.outline, shape)
                                else -> mm
                            }
                        }
                        .clickable(enabled = !date.isAfter(today)) {
                            // Tapping the already selected day clears the selection; days after
                            // today are not clickable at all.
                            onSelect(if (date == selected) null else date)
                        }
                    Box(m, contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${date.dayOfMonth}",
                                color = if (km > 0) labelColor else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                            if (km > 0) {
                                // Distances of 10 km or more drop the decimals to fit the small
                                // cell; shorter ones keep one decimal.
                                val kmTxt = if (km >= 10.0) "%.0f".format(km) else "%.1f".format(PL, km)
                                Text(kmTxt, color = labelColor, style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Podsumowania ─────────────────────────────────────────────────────────────

@Composable
fun CalendarMonthSummary(month: CalendarMonth?, loading: Boolean, err: String?) {
    // An error wins over any data, and with no month and no load in progress the line is left
    // empty.
    val text = when {
        err != null -> "Nie udało się pobrać kalendarza: $err"
        month == null -> if (loading) "Wczytywanie…" else ""
        else -> "%.1f km".format(PL, month.totalKm) + " · ${plTrips(month.trips)}" +
                " · dni jazdy: ${month.daysDriven}"
    }
    Text(text,
        color = if (err != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun DaySummaryCard(date: LocalDate, day: CalendarDay?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val title = date.format(dayTitleFmt).replaceFirstChar { it.uppercase() }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A day with zero trips is shown the same way as a day with no record.
            if (day != null && day.trips != 0) {
                Text("%.1f km".format(PL, day.km) + " · ${plTrips(day.trips)} · ${fmtDuration(day.driveS)} jazdy",
                    style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                Text("służbowe %.1f km · prywatne %.1f km".format(PL, day.businessKm, day.privateKm),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text("Tego dnia nie było przejazdów.", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
