/*
 * Draws the start-screen dashboard card from three independent sources. The first is a server
 * summary loaded on the IO dispatcher, and only when a token is stored. The second is weather and
 * elevation fetched in parallel for a recent fix. The third is a maintenance banner that is
 * re-checked every 30 seconds. DashboardCard owns all the state, and its reload counter and token
 * key the summary load, so both retry and account changes restart it. DashContent only renders a
 * successful DashData and leaves the card through the go callback.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Pogoda + elewacja w danym miejscu, pobierane równolegle; awaria = null. */
private suspend fun hereStripFetch(ctx: Context, l: Location): Pair<Weather?, Double?> = coroutineScope {
    // Each request fails to null on its own, so weather can still show when elevation fails;
    // coroutineScope returns only after both finish.
    val w = async { runCatching { Remote.weather(ctx, l.latitude, l.longitude) }.getOrNull() }
    val e = async { runCatching { Remote.elevation(ctx, l.latitude, l.longitude) }.getOrNull() }
    w.await() to e.await()
}

/** Co 30 s zwiększa licznik banera, żeby wymusić jego odświeżenie. */
internal suspend fun maintBannerTicker(tick: MutableIntState) {
    // The loop never exits by itself; it stops only when the calling LaunchedEffect is cancelled
    // as the card leaves composition.
    while (true) { delay(30_000); tick.intValue++ }
}

/** Tekst drugoplanowy (mniejszy, wyciszony kolor). */
@Composable
fun Muted(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Uses one decimal place with the PL locale, so 12.345 is shown rounded to 12.3 before " km".
 */
private fun km(v: Double) = "%.1f km".format(PL, v)

private fun sumLine(label: String, s: DashSum) =
    "$label: ${km(s.km)} · służbowo ${km(s.businessKm)} (${s.businessPct}%) · prywatnie ${km(s.privateKm)} · ${plTrips(s.trips)}"

/**
 * Karta Pulpitu na ekranie startowym (Prefs.dashboard): baner konserwacji, pogoda i wysokość w
 * bieżącym miejscu, sumy dnia, tygodnia i miesiąca, najczęstsze miejsca, plan dnia, urządzenia zespołu.
 */
@Composable
fun DashboardCard(go: (Screen) -> Unit, onHide: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Used as a key of the load effect, so the retry button's increment restarts the fetch.
    var reload by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<Result<DashData>?>(null) }
    var here by remember { mutableStateOf<Pair<Weather?, Double?>?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    // Token czytany na nowo po dołączeniu i po usunięciu konta; bez niego Pulpit nie jest pobierany.
    val token = remember(UiState.linkTick) { Prefs(ctx).token }
    // data is cleared first so the spinner shows while reloading; with a blank token it stays null
    // and no request is made.
    LaunchedEffect(reload, token) { data = null; if (token.isNotBlank()) data = withContext(Dispatchers.IO) { loadDash(ctx) } }
    // Passes 600 000 ms to RecentFixes.best; if that yields null, the weather line stays hidden
    // and is not tried again.
    LaunchedEffect(Unit) { RecentFixes.best(10 * 60_000L)?.let { (l, _) -> here = hereStripFetch(ctx, l) } }
    LaunchedEffect(Unit) { maintBannerTicker(tick) }
    Card(modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val d = data?.getOrNull()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(d?.now ?: "", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { Prefs(ctx).dashboard = false; onHide() }, content = hideLabel)
            }
            // Reading the value subscribes this scope to the ticker, so the Maint checks below run
            // again every 30 seconds even though the value is discarded.
            tick.intValue
            if (Maint.active(ctx)) Text("⚠ ${Maint.reason(ctx)} · ${Maint.untilText(ctx)}", color = MaterialTheme.colorScheme.error)
            // listOfNotNull drops missing parts; temperature 21.4 with no elevation gives "21°C"
            // plus the description and no separator.
            here?.let { (w, m) ->
                Muted(listOfNotNull(w?.let { "${it.temp?.let { t -> "%.0f°C".format(PL, t) } ?: ""} ${it.desc}".trim() },
                    m?.let { "%.0f m n.p.m.".format(PL, it) }).joinToString(" · "))
            }
            val r = data
            when {
                // With no token this branch shows nothing, not a spinner, because no load was
                // started.
                r == null -> if (token.isNotBlank()) CircularProgressIndicator()
                r.isFailure -> {
                    Text(r.exceptionOrNull()?.message ?: "", color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { reload++ }, content = retryLabel)
                }
                // Reached only for a successful result, where d is that result's value.
                d != null -> DashContent(d, go)
            }
        }
    }
}

@Composable
private fun DashContent(d: DashData, go: (Screen) -> Unit) {
    Text(sumLine("Dziś", d.today))
    Muted("jazda ${d.driveMin} min · na miejscu ${d.onsiteMin} min" +
        if (d.longestPlace.isNotBlank()) " · najdłużej: ${d.longestPlace}" else "")
    TextButton(onClick = { go(Screen.Mileage) }, content = enterInMileageLabel)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        d.days.forEach { day ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(day.dow, fontWeight = if (day.today) FontWeight.Bold else FontWeight.Normal)
                // Future days get an empty label instead of "0"; past days show business and
                // private km added and rounded.
                Muted(if (day.future) "" else "%.0f".format(PL, day.businessKm + day.privateKm))
            }
        }
    }
    Text(sumLine("Tydzień", d.week))
    Text(sumLine(d.monthName, d.month))
    // The line appears only if at least one figure is positive, and each zero figure is left out
    // of the join.
    if (d.monthProjKm > 0 || d.prevMonthKm > 0 || d.typicalKm > 0) Muted(listOfNotNull(
        d.monthProjKm.takeIf { it > 0 }?.let { "prognoza ${km(it)}" },
        d.prevMonthKm.takeIf { it > 0 }?.let { "poprzedni do ${d.prevMonthTo}: ${km(it)}" },
        d.typicalKm.takeIf { it > 0 }?.let { "typowo ${km(it)}/dzień (${d.typicalDays} dni)" },
    ).joinToString(" · "))
    if (d.places.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
        Muted(d.places.joinToString(" · ") { (name, n) -> "$name ×$n" }, Modifier.weight(1f))
        TextButton(onClick = { go(Screen.Places) }, content = openLabel)
    }
    d.plan?.let { p ->
        Text("Plan dnia: ${p.done}/${p.total}" + (p.ret?.let { " · powrót $it" } ?: "") +
            if (p.backKm > 0) " · ${km(p.backKm)}" else "", fontWeight = FontWeight.SemiBold)
        val ctx = LocalContext.current
        // Only the first stop whose status is not "done" is shown; when all are done only the
        // full-plan button remains.
        p.stops.firstOrNull { it.status != "done" }?.let { s ->
            Text(s.name + (s.arrive?.let { " · $it" } ?: "") + " · ${km(s.legKm)}" +
                if (s.purpose.isNotBlank()) " · ${s.purpose}" else "")
            Row {
                TextButton(onClick = { navigateTo(ctx, s.name, s.lat, s.lon) }, content = navigateLabel)
                TextButton(onClick = { go(Screen.Plan) }, content = openDayPlanLabel)
            }
        }
        TextButton(onClick = { go(Screen.Plan) }, content = fullPlanLabel)
    }
    d.devices?.takeIf { it.isNotEmpty() }?.let { devices ->
        Column(content = teamHeader)
        // Each device gets a title line and a muted detail line.
        devices.forEach { v ->
            Text(v.name + " · " + v.device + (if (v.me) " (ja)" else "") + if (v.recording) " · ● REC" else "")
            Muted(listOfNotNull(
                "poziom ${v.level}", v.latencyMs?.let { "$it ms" } ?: "—", "kolejka ${v.queue}",
                "🔋 ograniczona".takeIf { v.batteryLimited }, v.seen,
                (v.version + if (v.verTag.isNotBlank()) " ${v.verTag}" else "").takeIf { it.isNotBlank() },
                "nieaktualna".takeIf { v.outdated },
            ).joinToString(" · "))
        }
    }
}
