/*
 * Turns timed GPS points into a km/h series and draws it as a touchable chart over time.
 * speedSeries sums haversine distances over a sliding window of about 10 s and thins the result.
 * SpeedChart plots that series with gridlines every 30 km/h. The highlighted sample comes from the
 * local finger time if one is set, else from cursorMs, and the finger time is reported through
 * onScrub with a speed interpolated by kmhAt.
 */
package pl.solrerio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Rekonstrukcja prędkości z punktów trasy (okno 10 s, rozpiętość 1–60 s) + interaktywny
// wykres w dziedzinie czasu — dotknij, aby przejrzeć tempo w danej chwili trasy.

private val secFmt = DateTimeFormatter.ofPattern("HH:mm:ss", PL)
/**
 * Read once at initialisation, so later changes to the device time zone do not reach the readout.
 */
private val secZone = ZoneId.systemDefault()

/**
 * Haversine great-circle distance in metres, with 6371000 m as the mean Earth radius;
 * asin(sqrt(h)) is half the central angle, hence the factor 2.
 */
fun hav(a: TrackPt, b: TrackPt): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
    return 2 * r * asin(sqrt(h))
}

/** Seria [czas(ms), km/h] co ~10 s okna. Pusta, gdy za mało danych. */
fun speedSeries(track: List<TrackPt>): List<SpeedPt> {
    // Under three points yields nothing, and the first point never gets a speed of its own.
    if (track.size < 3) return emptyList()
    val out = ArrayList<SpeedPt>(track.size)
    // winDist holds the summed segment lengths from winStart to the current point, kept current by
    // adding new segments and subtracting dropped ones.
    var winStart = 0; var winDist = 0.0
    for (i in 1 until track.size) {
        winDist += hav(track[i - 1], track[i])
        // Drops leading segments only while the rest still spans at least 10 s, so the window just
        // reaches 10 s back. Example: with points at 0, 4, 8, 12 and 16 s, 20 m apart, the first
        // segment goes at 16 s, leaving 60 m over 12 s.
        while (winStart < i - 1 && track[i].t - track[winStart + 1].t >= 10) {
            winDist -= hav(track[winStart], track[winStart + 1]); winStart++
        }
        val span = track[i].t - track[winStart].t
        // Windows under 1 s or over 60 s, as after a gap in recording, give no sample. Metres per
        // second times 3.6 is km/h, clamped to 0–250, so 60 m over 12 s gives 18 km/h.
        if (span in 1.0..60.0) out.add(SpeedPt((track[i].t * 1000).toLong(), (winDist / span * 3.6).coerceIn(0.0, 250.0)))
    }
    // Thins the series by keeping every step-th sample: 1000 samples give step 2, and 500 are
    // kept.
    val step = max(1, out.size / 400)
    return out.filterIndexed { i, _ -> i % step == 0 }
}

/** Interakcja: `cursorMs` wskazuje punkt z zewnątrz; `onScrub` zwraca punkt pod palcem (null przy puszczeniu). */
@Composable
fun SpeedChart(
    series: List<SpeedPt>,
    maxKmh: Double?,
    modifier: Modifier = Modifier,
    cursorMs: Long? = null,
    onScrub: ((SpeedPt?) -> Unit)? = null,
) {
    if (series.size < 2) return
    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val dotFill = MaterialTheme.colorScheme.surface
    val measurer = rememberTextMeasurer()
    // Lokalny dotyk ma pierwszeństwo; bez niego wskazanie bierzemy z cursorMs.
    val scrub = remember(series) { mutableStateOf<Long?>(null) }
    // Each new non-null external cursor clears the local scrub, so the external cursor takes over.
    LaunchedEffect(cursorMs) { if (cursorMs != null) scrub.value = null }
    val effMs = scrub.value ?: cursorMs
    // Finds the nearest sample by linear scan; the readout and marker use it, while onScrub gets
    // an interpolated speed instead.
    val sel = effMs?.let { series.indices.minByOrNull { i -> abs(series[i].tMs - it) } }
    // Also runs on first composition and whenever series changes, so null is reported then too.
    LaunchedEffect(scrub.value, series) { onScrub?.invoke(scrub.value?.let { SpeedPt(it, kmhAt(series, it)) }) }

    val t0 = series.first().tMs; val t1 = series.last().tMs
    val maxData = series.maxOf { it.kmh }
    val ceil = max(maxData, maxKmh ?: 0.0)
    // The next multiple of 30 strictly above the larger of the data maximum and maxKmh: 47 gives
    // 60, and exactly 60 gives 90.
    val maxY = ((ceil / 30).toInt() + 1) * 30.0
    val leftPad = 34.dp
    val labelStyle = TextStyle(color = label, fontSize = 10.sp)

    val readout = sel?.let { i ->
        val p = series[i]
        "${secFmt.format(Instant.ofEpochMilli(p.tMs).atZone(secZone))} · ${fmtKmh(p.kmh)}"
    } ?: "Prędkość w czasie (dotknij i przesuń)"

    Column(modifier) {
        Text(readout, style = MaterialTheme.typography.bodySmall, color = label, modifier = Modifier.padding(bottom = 6.dp))
        Box(Modifier.fillMaxWidth().height(170.dp)) {
            Canvas(
                Modifier.fillMaxWidth().height(170.dp).pointerInput(series) {
                    val padPx = leftPad.toPx()
                    // pozycja x palca -> czas na osi wykresu
                    fun pick(x: Float) {
                        // Finger x over the area right of the padding becomes a clamped 0–1
                        // fraction: a width of 334 px, padding of 34 px and x of 184 px give 0.5,
                        // the midpoint time.
                        val frac = ((x - padPx) / max(size.width - padPx, 1f)).coerceIn(0f, 1f)
                        scrub.value = (t0 + frac.toDouble() * (t1 - t0)).toLong()
                    }
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        pick(down.position.x)                                         // dotknięcie
                        while (true) {
                            val ev = awaitPointerEvent()
                            val ch = ev.changes.firstOrNull() ?: break
                            // The drag ends when the first pointer lifts; moves are consumed so
                            // enclosing gesture handlers do not react too.
                            if (!ch.pressed) break
                            pick(ch.position.x)
                            ev.changes.forEach { it.consume() }
                        }
                        scrub.value = null                                            // puszczenie
                    }
                },
            ) {
                val pad = leftPad.toPx(); val topPad = 10.dp.toPx()
                val bottomPad = 18.dp.toPx()
                val plotH = size.height - bottomPad; val plotW = size.width - pad
                // max(..., 1) avoids dividing by zero when all samples share one timestamp.
                fun x(t: Long) = pad + ((t - t0).toFloat() / max(t1 - t0, 1L)) * plotW
                fun y(v: Double) = plotH - ((v / maxY).toFloat() * (plotH - topPad))

                // siatka + etykiety
                var yv = 0.0
                // Gridlines run every 30 km/h up to maxY, and only the baseline is solid.
                while (yv <= maxY) {
                    val yy = y(yv)
                    drawLine(grid, Offset(pad, yy), Offset(size.width, yy), 1f,
                        pathEffect = if (yv == 0.0) null else PathEffect.dashPathEffect(floatArrayOf(4f, 6f)))
                    drawLabel(measurer, yv.toInt().toString(), Offset(0f, max(yy - 7.sp.toPx(), 0f)), labelStyle)
                    yv += 30
                }
                for (k in 0..3) {
                    // Labels sit at t0, one third, two thirds and t1 of the span, each centred on
                    // its x but kept between the left padding and the right edge.
                    val t = t0 + (t1 - t0) * k / 3
                    val text = fmtTime(t)
                    val w = measurer.measure(text, labelStyle).size.width.toFloat()
                    drawLabel(measurer, text, Offset((x(t) - w / 2f).coerceIn(pad, size.width - w), plotH + 4.dp.toPx()), labelStyle)
                }

                val path = Path()
                series.forEachIndexed { i, p ->
                    if (i == 0) path.moveTo(x(p.tMs), y(p.kmh)) else path.lineTo(x(p.tMs), y(p.kmh))
                }
                drawPath(path, line, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

                sel?.let { i ->                       // wskazanie: pionowa linia + znacznik na krzywej
                    val p = series[i]; val cx = x(p.tMs)
                    drawLine(label, Offset(cx, topPad), Offset(cx, plotH), 1f)
                    drawCircle(dotFill, 6.dp.toPx(), Offset(cx, y(p.kmh)))
                    drawCircle(line, 4.dp.toPx(), Offset(cx, y(p.kmh)))
                }
            }
        }
    }
}

fun DrawScope.drawLabel(tm: TextMeasurer, text: String, at: Offset, style: TextStyle) {
    // Forces normal weight whatever the passed style sets.
    drawText(tm, text, topLeft = at, style = style.copy(fontWeight = FontWeight.Normal))
}

/** Prędkość chwilowa w [tMs] — interpolacja liniowa między najbliższymi punktami serii. */
private fun kmhAt(series: List<SpeedPt>, tMs: Long): Double {
    if (series.isEmpty()) return 0.0
    // Outside the series range the end value is returned rather than extrapolated.
    if (tMs <= series.first().tMs) return series.first().kmh
    if (tMs >= series.last().tMs) return series.last().kmh
    // binarne szukanie najbliższych sąsiadów
    var lo = 0; var hi = series.lastIndex
    // Lower-bound search: lo becomes the first sample at or after tMs, which is at least index 1
    // because tMs is past the first sample.
    while (lo < hi) { val mid = (lo + hi) / 2; if (series[mid].tMs < tMs) lo = mid + 1 else hi = mid }
    val b = series[lo]; val a = series[max(lo - 1, 0)]
    val span = (b.tMs - a.tMs).toDouble()
    if (span <= 0) return b.kmh
    // Example: 20 km/h at 1000 ms and 30 km/h at 3000 ms give 22.5 km/h at 1500 ms.
    val f = (tMs - a.tMs) / span
    return a.kmh + (b.kmh - a.kmh) * f
}
