/*
 * Builds the expanded details panel for one place, top to bottom: ownership labels, lock and share
 * rows, an on-site documentation button, a row of quick action tiles, route, quick info with
 * collapsible weather, markers, a note and a collapsible "more details" block. Most dialog and
 * expand flags are local `remember` state; the ones keyed on `p.id` reset when another place is
 * shown. The weather toggle lives in the shared `PlaceUi.weatherOpen` map rather than here.
 * Offline map state is read from `OfflineMaps` (its `version` and `progress`). Changes to the
 * place are reported upward through `onShare` and `onAction` instead of being applied here.
 */
package pl.solrerio.app

import android.content.Intent
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import kotlinx.coroutines.launch

@Composable
fun PlaceDetails(
    p: UserPlace,
    places: List<UserPlace>,
    location: Location? = null,
    onShow: () -> Unit,
    // Przekazywany do wierszy blokady, udostępnienia, notatki, markerów, zdjęć i zespołu.
    onShare: () -> Unit = {},
    // Akcje miejsca przekazywane jako tekst.
    onAction: (String) -> Unit = {}
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Set by the Map and offline tiles when a pack exists. The dialog draws only if
    // `OfflineMaps.pack` still returns a pack at composition, so a true flag alone shows nothing.
    var showPack by remember { mutableStateOf(false) }
    if (showPack) OfflineMaps.pack(ctx, p.id)?.let { dialogPack ->
        OfflineMapDialog(dialogPack, onClose = { showPack = false })
    }
    // Keyed on the place id so the off-road preview starts closed for each newly shown place.
    var offroadOpen by remember(p.id) {
        mutableStateOf(false)
    }
    var detailsOpen by rememberKept("place_more_${p.id}") { false }
    // Keyed on `p.id` like `offroadOpen`, so the documentation flow closes when the panel switches
    // place.
    var shareFlowOpen by remember(p.id) { mutableStateOf(false) }
    // True while `chooseAndAddToPlan` runs; the plan tile is disabled meanwhile so a second tap
    // cannot launch a parallel add.
    var adding by remember { mutableStateOf(false) }
    // Zwiększany po dodaniu do planu, żeby przeliczyć „W planie”.
    var planTick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // A missing map entry counts as closed. `openWeather` flips the value read at this composition
    // and writes it back to the shared map, which recomposes the panel.
    val receipt = PlaceUi.weatherOpen[p.id] == true
    val openWeather = { PlaceUi.weatherOpen[p.id] = !receipt; Unit }
    if (shareFlowOpen) {
        DocumentationFlow(p.id, onClose = { shareFlowOpen = false })
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider()
        // Kto udostępnił miejsce i czy można je zmieniać.
        p.sharedBy?.let { who ->
            val tail = if (p.readOnly) " · zablokowana – zmienia tylko $who"
                else " · możesz ją zmieniać"
            IcText(icon = R.drawable.ic_link,
                text = "udostępnia $who$tail",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                iconSize = 16.dp)
        }
        // Zespół, do którego należy miejsce, i kto je dodał.
        p.teamName?.let { grp ->
            val by = p.teamBy?.let { " · dodał(a) $it" }.orEmpty()
            IcText(icon = R.drawable.ic_group,
                text = "$grp$by",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                weight = FontWeight.SemiBold,
                iconSize = 16.dp)
        }
        PlaceLockRow(p, onShare)
        PlaceShareRow(p, onShare)
        // „Jesteś na miejscu”: bieżące miejsce z OnSite albo pozycja wewnątrz obrysu.
        val onSite = remember(p.id, location) {
            // With a location, it is fed to `OnSite` and that result is used; if there is no
            // location or `feed` returns null, `OnSite.current` is the fallback. This is
            // recomputed only when the id or location changes.
            val ctxOnSite = location?.let { OnSite.feed(ctx, it) } ?: OnSite.current(ctx)
            // With a null location the outline check yields false, so only the `OnSite` id match
            // can mark the user as on site.
            ctxOnSite?.id == p.id ||
                (location?.let { covers(p, it.latitude, it.longitude) } == true)
        }
        if (onSite) Button(onClick = { shareFlowOpen = true },
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { IcText(R.drawable.ic_share, "Udokumentuj oprysk i prześlij zbiorczo") }
        // Szybkie akcje: kafelki ikona + etykieta.
        val inPlan = remember(p.id, planTick) { PlanCache.today(ctx)?.stops?.any { it.placeId == p.id } == true }
        // Rereads the pack whenever `OfflineMaps.version` changes, e.g. after a download finishes.
        val pack = remember(OfflineMaps.version, p.id) { OfflineMaps.pack(ctx, p.id) }
        // While an entry exists for this place, the download tile shows the percentage and is
        // disabled.
        val prog = OfflineMaps.progress[p.id]
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // „Do planu” nie jest pokazywane dla domu — wtedy zostają 3 kafelki.
            if (p.kind != "home") ActionTile(Icons.Filled.DateRange,
                if (inPlan) "W planie" else "Do planu",
                Modifier.weight(1f), enabled = !inPlan && !adding,
                onClick = {
                scope.launch {
                    // Set before the suspend call and cleared after it, so the tile stays disabled
                    // for the whole add.
                    adding = true
                    chooseAndAddToPlan(ctx, p)
                    adding = false
                    planTick += 1 // odświeź "w planie"
                }
            })
            ActionTile(R.drawable.ic_navigation, "Nawiguj",
                Modifier.weight(1f), onClick = {
                try {
                    // Tries a navigation URI intent first; if no installed app handles it,
                    // `navigateTo` is used instead.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        "google.navigation:q=${p.lat},${p.lon}".toUri()))
                } catch (_: android.content.ActivityNotFoundException) {
                    navigateTo(ctx, p.name, p.lat, p.lon)
                }
            })
            // With a downloaded pack, Map opens the offline dialog instead of calling `onShow`.
            ActionTile(Icons.Filled.Place, "Mapa", Modifier.weight(1f), onClick = {
                if (pack != null) showPack = true else onShow()
            })
            val label = prog?.let {
                // Multiplying before the integer division keeps partial progress visible: done 30
                // of total 120 gives 3000/120 = 25, shown as "25%". A zero total shows an ellipsis
                // and avoids dividing by zero.
                if (it.total == 0) "…" else "${it.done * 100 / it.total}%"
            } ?: if (pack != null) "Offline" else "Pobierz offline"
            ActionTile(R.drawable.ic_map, label, Modifier.weight(1f),
                enabled = prog == null, onClick = {
                if (pack != null) showPack = true
                else {
                    // The estimate comes from the same plan that the download uses.
                    android.widget.Toast.makeText(ctx, "Pobieram ~${OfflineMaps.plan(p).second} kafelków " +
                        "(${"%.0f".format(PL, OfflineMaps.estimateMb(p) * 1024)} kB)…", android.widget.Toast.LENGTH_SHORT).show()
                    // The toast converts the MB estimate to kB, so 0.5 MB reads as "512 kB". The
                    // download is then started and reported through `OfflineMaps.progress`.
                    OfflineMaps.start(ctx, p)
                }
            })
        }
        RouteRow(p, location)
        // Szybkie informacje z rozwijaną pogodą.
        PlaceQuickInfo(p, receipt, openWeather)
        // Expands only while `receipt` is true. The farm flag passed on is true only for places of
        // kind "farm".
        SmoothExpand(receipt) {
            PlaceWeather(p.lat, p.lon, p.kind == "farm", true)
        }
        MarkerSection(p, places, onShare)
        PlaceNote(p, onShare)
        // Drugorzędne szczegóły są zwinięte; stan pamiętany dla każdego miejsca.
        TextButton(onClick = { detailsOpen = !detailsOpen },
            modifier = Modifier.heightIn(min = 48.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = linkBlue
            )) {
            Text(if (detailsOpen) "Mniej szczegółów" else "Więcej szczegółów")
            ExpandArrow(detailsOpen, tint = linkBlue)
        }
        // Everything below is composed only while expanded, so its rows do no work while
        // collapsed.
        if (detailsOpen) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlaceGalleryButton(p, places, onShare)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val pad = PaddingValues(12.dp, 8.dp)
                // Falls back to the place name when `wfsRef` is null.
                FilledTonalButton(onClick = {
                    FarmTracksActivity.open(ctx, p.id, p.wfsRef ?: p.name)
                }, Modifier.weight(1f), contentPadding = pad) {
                    IcText(icon = R.drawable.ic_view, text = "Zarządzane")
                }
                // Shown only when the place can be edited; the edit itself is handled by the
                // caller through `ACT_EDIT_AREA`.
                if (p.canEdit) OutlinedButton(
                    onClick = { onAction(TracksActivity.ACT_EDIT_AREA) },
                    Modifier.weight(1.4f), contentPadding = pad,
                ) {
                    Icon(Icons.Filled.Edit, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // Etykieta zależy od tego, czy miejsce ma już obrys.
                    FitText(if (p.area != null) "Zmień obrys" else "Wyznacz obrys")
                }
                // Appears only for a positive off-road distance, stored in metres and shown in km
                // with one decimal.
                if (p.offroadM > 0) OutlinedButton(
                    onClick = { offroadOpen = !offroadOpen },
                    contentPadding = pad,
                ) {
                    Ic(R.drawable.ic_terrain, 18.dp)
                    Spacer(Modifier.width(6.dp))
                    FitText("off-road %.1f km".format(PL, p.offroadM / 1000))
                    ExpandArrow(offroadOpen, Modifier.size(18.dp))
                }
            }
            // Podgląd działki na osadzonej stronie mapy serwera, pod przyciskami.
            if (offroadOpen) {
                // The surface colour decides the page theme, so the embedded map follows the app's
                // light or dark scheme.
                val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                // Keyed on id and theme, so the URL is rebuilt when the scheme switches.
                val pageUrl = remember(p.id, dark) {
                    val theme = if (dark) "dark" else "light"
                    // `Locale.ROOT` keeps a dot as decimal separator in the URL regardless of
                    // device locale; latitude 52.2297 becomes "52.229700".
                    val focus = java.lang.String.format(
                        java.util.Locale.ROOT,
                        "&focus=%.6f,%.6f&tracks=%d",
                        p.lat, p.lon, p.id,
                    )
                    Remote.pageUrl(ctx, "/?embed=1&theme=$theme$focus")
                }
                Surface(Modifier.fillMaxWidth().height(280.dp),
                    shape = RoundedCornerShape(12.dp)) {
                    DeferredWeb(Modifier.fillMaxWidth().height(280.dp)) {
                        ServerPage(pageUrl, Modifier.fillMaxWidth().height(280.dp))
                    }
                }
                // The full cadastral view is opened by the caller through `ACT_GEO`.
                TextButton(onClick = { onAction(TracksActivity.ACT_GEO) },
                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                        contentColor = linkBlue
                    )) { IcText(icon = R.drawable.ic_map, text = "Pełny widok katastralny") }
            }
            GeoInfo(p)
            ParcelRow(p.id)
            PlaceVisitsList(p)
            // Shown when a pack exists or a download is still in progress.
            if (pack != null || prog != null) OfflineMapRow(p)
            PlaceTeamRow(p, onShare)
        }
        } // więcej szczegółów
    }
}
