package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

private val rulerFmt = DateTimeFormatter.ofPattern("HH:mm:ss", PL)

/**
 * Szczegóły przejazdu z serwera: trasa, kategoria, pojazd, cel wizyty i uwagi dnia, drogi, wykres
 * prędkości z odczytem pod palcem i linijka czas ↔ dystans wzdłuż śladu.
 */
@Composable
fun DetailScreen(id: String, modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var detail by remember(id) { mutableStateOf<SessionDetail?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    var reload by remember(id) { mutableStateOf(0) }
    val cat = remember(id) { mutableStateOf("business") }
    val plate = remember(id) { mutableStateOf("") }
    var plates by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var scrub by remember(id) { mutableStateOf<SpeedPt?>(null) }
    var atM by remember(id) { mutableFloatStateOf(-1f) }

    LaunchedEffect(id, reload) {
        DetailLoader(ctx, id).load()
            .onSuccess { detail = it; error = null; cat.value = it.session.category; plate.value = it.session.plate.orEmpty() }
            .onFailure { error = it.message ?: it.javaClass.simpleName }
    }

    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        error?.let { Text("Nie udało się: $it", color = MaterialTheme.colorScheme.error) }
        val d = detail
        if (d == null) {
            if (error == null) CircularProgressIndicator()
            return@Column
        }
        val s = d.session
        val head = tripHead(s.toTripRow())
        Text(head.route, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(head.line2, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            sourceName(s.source) + if (s.hideSpeed) "" else " · śr. ${fmtKmh(s.movingKmh ?: s.avgKmh)} · maks. ${fmtKmh(s.maxKmh)}",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("business", "private").forEach { c ->
                FilterChip(cat.value == c || (c == "business" && cat.value != "private"), {
                    val prev = cat.value
                    if (c != prev) {
                        cat.value = c
                        scope.launch { CategoryChangeJob({ cat.value = it }, prev, ctx, id, c).run() }
                    }
                }, { Text(categoryName(c)) })
            }
        }

        Box {
            val label = plate.value.ifBlank { "—" }
            Box(Modifier.clickable { plates = true }) {
                if (plate.value.isBlank()) Text(label) else LicensePlate(plate.value)
            }
            DropdownMenu(plates, { plates = false }) {
                Prefs(ctx).vehicles.forEach { v ->
                    DropdownMenuItem({ Text(formatPlate(v)) }, {
                        plates = false
                        val prev = plate.value
                        plate.value = v
                        scope.launch { saveVehicle(ctx, id, v, prev, plate) }
                    })
                }
            }
        }

        OutlinedButton(onClick = { editing = true }, content = ComposableSingletonsDetailScreen.visitPurposeButtonText)

        d.uses.forEach { u -> Text("${u.ref} · ${"%.1f km".format(PL, u.km)}", style = MaterialTheme.typography.bodySmall) }

        val ruler = remember(d) { TrackRuler(d.pts) }
        if (s.trackPurged || !ruler.ok) return@Column
        val total = ruler.distAt(Long.MAX_VALUE) ?: 0.0
        // Linijka: przesunięcie wskazuje miejsce na trasie, wykres pokazuje tę chwilę.
        val cursorMs = atM.takeIf { it >= 0f }?.let { ruler.timeAt(it.toDouble()) }
        if (!s.hideSpeed) {
            val series = remember(d) { speedSeries(d.pts) }
            SpeedChart(series, s.maxKmh, cursorMs = cursorMs, onScrub = { scrub = it })
        }
        val atMs = scrub?.tMs ?: cursorMs
        val atDist = scrub?.let { ruler.distAt(it.tMs) } ?: atM.takeIf { it >= 0f }?.toDouble()
        Text(
            if (atMs == null || atDist == null) "Linijka: ${fmtKm(total)}"
            else "${fmtKm(atDist)} od startu · ${rulerFmt.format(Instant.ofEpochMilli(atMs).atZone(ZoneId.systemDefault()))}",
            style = MaterialTheme.typography.bodySmall,
        )
        Slider(
            atM.coerceAtLeast(0f), { atM = it }, Modifier.semantics { contentDescription = "Linijka" },
            valueRange = 0f..total.toFloat().coerceAtLeast(1f),
        )
    }

    if (editing) detail?.let { d ->
        TripEditDialog(d.session.toTripRow().copy(category = cat.value), { editing = false }, { editing = false; reload++ })
    }
}
