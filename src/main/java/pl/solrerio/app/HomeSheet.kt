/*
 * Shows a "Dom" dialog with the selected home place, the distance or road route to it from the
 * current GPS position, its coordinates and weather, and a list of current lodgings that can be
 * added or edited in a nested dialog. HomeSheet owns an integer `refresh` counter that keys the
 * home list and is passed down to LodgingSection, which re-reads cached places whenever it
 * changes. LodgingDialog runs each save or delete on the IO dispatcher, reloads places on success
 * and then calls onSaved, which bumps that counter. The date helpers work on ISO yyyy-MM-dd
 * strings and fall back to the input, to 1 night or to "" when parsing fails.
 */
package pl.solrerio.app

import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Krótki format dat noclegu w dialogach: "2.07", zakresy "2.07–4.07". */
private val HOME_SHORT_FMT = DateTimeFormatter.ofPattern("d.MM", PL)

/** Arkusz „Dom”: odległość i trasa do domu, ustawienie domu w bieżącej pozycji oraz noclegi. */
@Composable
fun HomeSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Used only as a `remember` key: each increment rebuilds the home list here and the lodging
    // list in LodgingSection.
    var refresh by remember { mutableIntStateOf(0) }
    // The home list is read again only when `refresh` changes, not on every recomposition.
    val homes = remember(refresh) { DocPlaces.all(ctx).filter { it.kind == "home" } }
    // Not reset when the home list changes, so `getOrNull` below yields null for an index past the
    // end, and the sheet then shows the no-home branch.
    var idx by remember { mutableIntStateOf(0) }
    var confirmBase by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val me = rememberNearbyLocation()
    val home = homes.getOrNull(idx)
    // Counts as at home when the position is inside the place or within radius + margin + GPS
    // accuracy + 30 m of it; for example, radius 100, margin 50 and accuracy 20 give a 200 m
    // limit. HomeRoute repeats the same test to show "Jesteś w domu".
    val atHome = home != null && me != null && (
        home.contains(me.latitude, me.longitude) ||
            home.distanceM(me.latitude, me.longitude) <=
            home.radiusM + home.marginM + (if (me.hasAccuracy()) me.accuracy else 0f) + 30f)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the title "Dom" when no home is set or the index is out of range.
                IcText(Icons.Filled.Home, home?.name ?: "Dom", Modifier.weight(1f), iconSize = 24.dp)
                IconButton(onClick = onDismiss) {
                    IcText(Icons.Filled.Close, "Zamknij")
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Without a home the lodging section still appears with its add button, because
                // showAdd keeps its default of true.
                if (home == null) {
                    Text(
                        "Nie masz jeszcze ustawionego domu. Ustaw go w bieżącej pozycji – tu będą się zaczynać i kończyć wyjazdy w kilometrówce.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    LodgingSection(refresh) { refresh++ }
                } else {
                    // Chips appear only when there are at least two homes; tapping one changes
                    // idx, which selects a different `home` for everything below.
                    if (homes.size > 1) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            homes.forEachIndexed { i, h ->
                                FilterChip(
                                    selected = i == idx,
                                    onClick = { idx = i },
                                    label = { Text(h.name) },
                                )
                            }
                        }
                    }
                    // HomeRoute keys its state on the place id, so switching chips discards the
                    // previous route.
                    HomeRoute(home, me)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            fmtCoords(home.lat, home.lon),
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = { copyCoords(ctx, home.lat, home.lon) }) {
                            IcText(Icons.Filled.ContentCopy, "Kopiuj")
                        }
                    }
                    PlaceWeather(home.lat, home.lon, false)
                    // The add button is hidden while at home, and LodgingSection then draws
                    // nothing if it has no lodgings to list.
                    LodgingSection(refresh, showAdd = !atHome) { refresh++ }
                }
            }
        },
        confirmButton = {
            // poza domem: ustaw lub przenieś dom tutaj, a gdy dom jest – nawiguj do niego
            if (!atHome) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Opens a confirmation dialog instead of saving at once; the same button sets the
                // first home or moves the existing one.
                OutlinedButton(onClick = { confirmBase = true }, modifier = Modifier.weight(1f)) {
                    FitText(if (home == null) "Ustaw tutaj" else "Przenieś tutaj")
                }
                // Navigation is offered only when a home exists; the whole button row is hidden
                // while at home.
                if (home != null) FilledTonalButton(
                    onClick = { navigateTo(ctx, home.name, home.lat, home.lon) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Nawiguj", fontWeight = FontWeight.SemiBold)
                }
            }
        },
    )

    // After confirmation the dialog closes first, then saveCurrentAsHome runs in this composable's
    // scope and its result becomes the new `refresh` value, which reloads `homes`.
    if (confirmBase) {
        BaseHereDialog(
            onDismiss = { confirmBase = false },
            onSaved = {
                confirmBase = false
                scope.launch { refresh = saveCurrentAsHome(ctx, refresh) }
            },
        )
    }
}

/** Odległość i trasa do domu z bieżącej pozycji. */
@Composable
private fun HomeRoute(place: DocPlace, loc: Location?) {
    val ctx = LocalContext.current
    // Holds the road distance and time from homeRouteCall; (0.0, 0.0) marks the at-home case, and
    // null means nothing has been computed yet.
    var route by remember(place.id) { mutableStateOf<Pair<Double, Double>?>(null) }
    var err by remember(place.id) { mutableStateOf<String?>(null) }
    // Rounds the position to cells of 1/2000° latitude and 1/1200° longitude, roughly 55 m each
    // way near 52° N. The route is therefore requested again only when the position moves to
    // another cell, not on every GPS jitter; for example, latitude 52.2297 gives 104459.
    val origin = loc?.let { Pair(Math.round(it.latitude * 2000), Math.round(it.longitude * 1200)) }
    // A change of place or cell cancels the running coroutine and starts a new one.
    LaunchedEffect(place.id, origin) {
        // Clearing both values makes the UI show "liczę trasę…" instead of a stale result from the
        // previous place or position.
        route = null
        err = null
        // Without a fix both values stay null, and the text reads "Czekam na pozycję GPS…".
        val l = loc ?: return@LaunchedEffect
        if (place.contains(l.latitude, l.longitude) ||
            place.distanceM(l.latitude, l.longitude) <=
            place.radiusM + place.marginM + (if (l.hasAccuracy()) l.accuracy else 0f) + 30f) {
            // Skips the network call when already home; a first value of 0.0 selects the "Jesteś w
            // domu" text.
            route = Pair(0.0, 0.0)
            return@LaunchedEffect
        }
        // The network call runs off the main thread; its Result sets either the route or an error
        // message, using "błąd" when the exception has no message.
        withContext(Dispatchers.IO) {
            homeRouteCall(ctx, l, place)
        }
            .onSuccess { route = it }
            .onFailure { err = it.message ?: "błąd" }
    }
    // The straight-line distance is the fallback while the route is pending or has failed.
    val dist = loc?.let { place.distanceM(it.latitude, it.longitude) }
    val r = route
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Priority: no position, then at home, then road route, then straight line. The route's
        // first value is printed as km, and its second is multiplied by 60 before fmtDuration.
        val main = when {
            loc == null -> "Czekam na pozycję GPS…"
            r != null && r.first == 0.0 -> "Jesteś w domu"
            r != null -> "%.1f km".format(PL, r.first) + " · " + fmtDuration((r.second * 60).toLong())
            // Below 1000 m whole metres are shown, otherwise km with one decimal; 850.7 gives "850
            // m", and 12345 gives 12.3 km.
            dist != null -> if (dist < 1000) "${dist.toInt()} m w linii prostej"
                else "%.1f km w linii prostej".format(PL, dist / 1000)
            else -> "–"
        }
        Text(main, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // At most one subtitle: a note about the road route, a progress note while computing, or
        // the error text.
        if (r != null && r.first > 0) Text(
            "po drogach, czas przejazdu bez korków",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        else if (loc != null && err == null && r == null) Text(
            "liczę trasę…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        else if (err != null) Text(
            "trasa niedostępna (" + err + ")",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** YYYY‑MM‑DD → LocalDate (null przy śmieciu — nie wywalamy UI). */
private fun dayOf(d: String): LocalDate? = runCatching { LocalDate.parse(d) }.getOrNull()

/** Dodaj n dni do daty YYYY‑MM‑DD (ujemne = wstecz). */
private fun addDays(d: String, n: Int): String = dayOf(d)?.plusDays(n.toLong())?.toString() ?: d

/** Liczba nocy = dni od stayFrom do stayTo włącznie, minimum 1. */
private fun nightsBetween(stayFrom: String, stayTo: String): Int {
    // An unparsable date on either side yields 1 night rather than an error.
    val a = dayOf(stayFrom) ?: return 1
    val b = dayOf(stayTo) ?: return 1
    // Counts both ends: from the 2nd to the 4th is 2 days between, plus 1, which is 3 nights. A
    // stayTo earlier than stayFrom is raised to 1.
    return ((ChronoUnit.DAYS.between(a, b).toInt() + 1).coerceAtLeast(1))
}

/** Odmiana „noc” po polsku: 1 noc, 2–4 noce, 5+ nocy (12–14 zawsze „nocy”). */
fun plNoc(n: Int) = when {
    // Only exactly 1 takes "noc", so 21 gives "nocy".
    n == 1 -> "noc"
    // For example 22 gives "noce", 12 gives "nocy" through the 12–14 exclusion, and 0 gives
    // "nocy".
    n % 10 in 2..4 && n % 100 !in 12..14 -> "noce"
    else -> "nocy"
}

/** Tekst przedziału pobytu: "2.07–4.07 (3 noce)"; bez daty startu → "bez dat". */
fun stayText(from: String?, to: String?): String {
    // Without a start date the end date is ignored.
    if (from == null) return "bez dat"
    val fromText = dayOf(from)?.format(HOME_SHORT_FMT) ?: from
    // A missing end is treated as a single night starting on the first date.
    val toRaw = to ?: from
    val nights = nightsBetween(from, toRaw)
    // A one-night stay shows one date, e.g. "2.07 (1 noc)"; unparsable dates are printed as given.
    val range = if (toRaw == from) fromText
        else fromText + "–" + (dayOf(toRaw)?.format(HOME_SHORT_FMT) ?: toRaw)
    return "$range ($nights ${plNoc(nights)})"
}

/** Lista bieżących i przyszłych noclegów (kind=lodging) z edycją i dodawaniem. */
@Composable
private fun LodgingSection(refresh: Int, showAdd: Boolean = true, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // Captured once while this section stays in composition. The filter below compares ISO
    // strings, which order the same as dates, and keeps stays whose end, or else start, is at
    // least yesterday; a lodging with neither date compares as "" and is dropped. Lodgings come
    // from Remote.cachedPlaces, not from DocPlaces.
    val today = remember { LocalDate.now().toString() }
    // noclegi kończące się najwcześniej wczoraj, posortowane po dacie pierwszej nocy
    val lodgings = remember(refresh) {
        (Remote.cachedPlaces(ctx) ?: emptyList()).asSequence()
            .filter { it.kind == "lodging" }
            .filter { (it.stayTo ?: it.stayFrom ?: "") >= addDays(today, -1) }
            .sortedBy { it.stayFrom }
            .toList()
    }
    // `editing` holds the lodging being edited and `adding` marks a new one; a single
    // LodgingDialog serves both cases.
    var editing by remember { mutableStateOf<UserPlace?>(null) }
    var adding by remember { mutableStateOf(false) }
    // At home with no lodgings, the whole section, including its heading, is left out.
    if (!showAdd && lodgings.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        IcText(R.drawable.ic_bed, "Nocleg alternatywny (delegacja)", style = MaterialTheme.typography.titleSmall)
        // The explanatory text appears only when the list is empty.
        if (lodgings.isEmpty()) Text(
            "W dniach noclegu hotel działa jak dom: wyjazd kończy się w hotelu, a następnego dnia zaczyna z niego; w EPP relacja „Dom – farmy – Nocleg X”, dzień z dopiskiem „delegacja”.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        lodgings.forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(l.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stayText(l.stayFrom, l.stayTo),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { editing = l }) {
                    IcText(Icons.Filled.Edit, "Edytuj")
                }
            }
        }
        if (showAdd) OutlinedButton(onClick = { adding = true }) {
            Text("Dodaj nocleg")
        }
    }
    // `editing` is null in add mode, so the dialog gets place = null and creates a lodging at the
    // current position. Both callbacks clear both flags; only onSaved also triggers a reload.
    if (adding || editing != null) {
        LodgingDialog(
            place = editing,
            onDismiss = { adding = false; editing = null },
            onSaved = { adding = false; editing = null; onChanged() },
        )
    }
}

/** Dialog dodania noclegu w bieżącej pozycji albo edycji lub usunięcia istniejącego. */
@Composable
private fun LodgingDialog(place: UserPlace?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now().toString() }
    var name by remember { mutableStateOf(place?.name ?: "Hotel") }
    var stayFrom by remember { mutableStateOf(place?.stayFrom ?: today) }
    var nights by remember {
        // For an existing lodging the start value is its stay length, using a single night when it
        // has no end; new lodgings start at 1.
        mutableIntStateOf(place?.stayFrom?.let { from -> nightsBetween(from, place.stayTo ?: from) } ?: 1)
    }
    var confirmDelete by remember { mutableStateOf(false) }
    // w trakcie zapisu lub usuwania przyciski i zamykanie dialogu są wygaszone
    var busy by remember { mutableStateOf(false) }

    // operacja sieciowa w tle; po sukcesie odświeżenie danych, komunikat i onSaved
    fun go(block: suspend () -> Unit) {
        // Set before the coroutine starts, so every button is disabled and outside dismissal is
        // ignored while the call runs.
        busy = true
        scope.launch {
            withContext(Dispatchers.IO) {
                // Exceptions from the block are captured as a failed Result instead of crashing
                // the scope.
                runCatching { block() }
            }
                .also { busy = false }
                .onSuccess {
                    // Runs after busy is cleared: places are reloaded before onSaved, so the
                    // parent's refresh bump reads the updated cache.
                    withContext(Dispatchers.IO) { Remote.refreshPlaces(ctx) }
                    Toast.makeText(ctx, "Zapisano – kilometrówka przeliczy się sama", Toast.LENGTH_SHORT).show()
                    onSaved()
                }
                .onFailure {
                    // On failure the dialog stays open with the user's input intact, so they can
                    // try again.
                    Toast.makeText(ctx, "Nie udało się: " + it.message, Toast.LENGTH_LONG).show()
                }
        }
    }

    // While busy, taps outside the dialog are ignored.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            IcText(R.drawable.ic_bed, if (place == null) "Nocleg tutaj" else place.name, iconSize = 24.dp)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // nazwę i miejsce (bieżąca pozycja GPS) podaje się tylko dla nowego noclegu
                if (place == null) {
                    // The name field appears only for a new lodging and is cut to 60 characters.
                    OutlinedTextField(
                        value = name, onValueChange = { name = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nazwa") },
                        singleLine = true,
                    )
                    Text(
                        "Miejsce: Twoja bieżąca pozycja (GPS).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Pierwsza noc: typowe daty jednym tapem (Wczoraj/Dziś/Jutro).
                Text("Pierwsza noc", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Three quick chips set the first night; a chip is marked only when stayFrom
                    // equals its date exactly.
                    listOf(addDays(today, -1) to "Wczoraj", today to "Dziś", addDays(today, 1) to "Jutro")
                        .forEach { (d, lbl) ->
                            FilterChip(selected = stayFrom == d, onClick = { stayFrom = d }, label = { Text(lbl) })
                        }
                }
                // When an edited lodging starts on a day without a chip, its date is shown as
                // text, since no chip is selected.
                if (stayFrom !in listOf(addDays(today, -1), today, addDays(today, 1)))
                    Text(stayText(stayFrom, stayFrom), style = MaterialTheme.typography.bodySmall)

                // Noce: [−][N][+], od 1 do 60.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Noce:", style = MaterialTheme.typography.labelLarge)
                    // The minus button is disabled at 1, and the plus handler stops at 60, so
                    // nights stays between 1 and 60.
                    OutlinedButton(
                        onClick = { if (nights > 1) nights-- },
                        enabled = nights > 1,
                    ) {
                        IcText(Icons.Filled.Remove, "Mniej nocy")
                    }
                    Text(nights.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    OutlinedButton(
                        onClick = { if (nights < 60) nights++ },
                    ) {
                        IcText(Icons.Filled.Add, "Więcej nocy")
                    }
                }
                // The last night is start + nights − 1 and the day home is start + nights; a start
                // on the 2nd with 3 nights gives "2.07–4.07 (3 noce)" and a return on the 5th.
                val toDate = addDays(stayFrom, nights - 1)
                val liveTo = stayText(stayFrom, toDate)
                // An unparsable start leaves the return date empty.
                val backHome = dayOf(addDays(stayFrom, nights))
                    ?.format(HOME_SHORT_FMT) ?: ""
                Text(
                    "$liveTo · wyjazd do domu $backHome",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Deletion takes two taps: the first only arms confirmDelete and changes the
                // label.
                if (place != null) TextButton(onClick = {
                    if (confirmDelete) go { deleteLodgingPlace(ctx, place) }
                    else confirmDelete = true
                }, enabled = !busy) {
                    Text(
                        if (confirmDelete) "Na pewno usunąć?" else "Usuń nocleg",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val toDate = addDays(stayFrom, nights - 1)
                if (place != null) go { setLodgingStay(ctx, place, toDate, mutableStateOf(stayFrom)) }
                else go { createLodgingPlace(ctx, toDate, mutableStateOf(name), mutableStateOf(stayFrom)) }
            }, enabled = !busy && name.isNotBlank()) {
                // Enabled only when not busy and the name is not blank, which also holds for an
                // existing lodging's name. On tap, the last night is computed again, and go runs
                // either setLodgingStay for the edited place or createLodgingPlace with the
                // entered name.
                Text(if (busy) "Zapisuję…" else "Zapisz")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Anuluj") }
        },
        properties = formDialog,
    )
}
