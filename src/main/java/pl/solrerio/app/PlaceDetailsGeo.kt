/*
 * Renders place-detail rows in Compose: a collapsible Geo row with P-1992 coordinates, elevation
 * and fence length, and a card listing the structures a place sits in, each expandable to show its
 * parents. Data arrives as UserPlace values plus callbacks. Membership is read through onMemberOf
 * and changed through onRemoveFromParent, with the result cached in remembered state keyed on the
 * structure id. Expanded flags are remembered per place or structure id, so a different id starts
 * collapsed. Small helpers for coordinate text, subtitles, section headers and thin dividers serve
 * these rows.
 */
package pl.solrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Format P-1992 (EPSG:2180). */
fun fmtP1992(lat: Double, lon: Double): String {
    // The first component of the projected pair is printed after E and the second after N, so the
    // destructuring order decides which axis gets which label.
    val (easting, northing) = OfflineMaps.puwg(lat, lon)
    // Both values are rounded to one decimal using the PL locale rather than the device default,
    // so the separator does not change with system settings.
    return "E %.1f · N %.1f".format(PL, easting, northing)
}

/**
 * Returns the first character uppercased, or "?" for an empty string; Char.uppercase returns a
 * String, so a few characters expand to more than one letter.
 */
internal fun String.firstLetter(): String = firstOrNull()?.uppercase() ?: "?"

/**
 * Wiersz „Geo” z rozwijanymi szczegółami: współrzędne, wysokość (z zakresem na obrysie, gdy
 * różnica wynosi co najmniej 3 m) i długość płotu. Kliknięcie szczegółów kopiuje współrzędne.
 */
@Composable
internal fun GeoInfo(place: UserPlace) {
    // Read here during composition because the clipboard click handler below runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    // Keyed on place.id, so showing another place resets the details to collapsed, while
    // recompositions of the same place keep the current state.
    var expanded by remember(place.id) { mutableStateOf(false) }
    Column {
        // Tapping anywhere in the header flips expanded; clip comes before clickable so the ripple
        // stays inside the small shape, and heightIn keeps at least a 40 dp touch target.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .clickable { expanded = !expanded }
                .heightIn(min = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the label all width left after the arrow, keeping the arrow at the
            // right edge.
            IcText(
                R.drawable.ic_terrain,
                "Geo · " + fmtP1992(place.lat, place.lon),
                Modifier.weight(1f),
                MaterialTheme.typography.bodyMedium,
                iconSize = 16.dp,
            )
            ExpandArrow(expanded)
        }
        SmoothExpand(expanded) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The service lookup can yield null; the safe call on the next step then
                        // skips copying instead of throwing.
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        // The clip is labelled "coords" and holds the same fmtCoords text rendered
                        // in this row, so what is shown is what gets copied.
                        clipboard?.setPrimaryClip(
                            ClipData.newPlainText("coords", fmtCoords(place.lat, place.lon)),
                        )
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all width except the trailing copy icon.
                Column(Modifier.weight(1f)) {
                    Text(
                        fmtCoords(place.lat, place.lon),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The elevation line appears only when elevM is set; elevMin and elevMax alone
                    // never produce a line.
                    place.elevM?.let { elev ->
                        val elevMin = place.elevMin
                        val elevMax = place.elevMax
                        // The outline range is appended only when both bounds exist and differ by
                        // at least 3: min 120 and max 124 give " · na obrysie 120–124 m", while
                        // 120 and 122 give nothing.
                        val range = if (elevMin != null && elevMax != null && elevMax - elevMin >= 3) {
                            " · na obrysie $elevMin–$elevMax m"
                        } else {
                            ""
                        }
                        IcText(
                            R.drawable.ic_terrain,
                            "$elev m n.p.m.$range",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            iconSize = 16.dp,
                        )
                    }
                    // Fence length shows only when perimeterM is set; 1534.0 becomes 1534/1000
                    // formatted to two decimals with "km", and below 1000 toInt truncates, so
                    // 999.9 shows as "999 m".
                    place.perimeterM?.let { perimeter ->
                        val length = if (perimeter >= 1000.0) {
                            "%.2f km".format(PL, perimeter / 1000)
                        } else {
                            "${perimeter.toInt()} m"
                        }
                        Text(
                            "Płot ≈ $length",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The whole row carries the click, so tapping the text copies just as tapping the
                // icon does.
                CopyIcon()
            }
        }
    }
}

/**
 * Karta budowli, w których znajduje się miejsce: przy jednej budowli pojedynczy wiersz, przy wielu
 * nagłówek z liczbą budowli i lista oddzielona separatorami.
 */
@Composable
fun BuildingStructuresCard(
    structures: List<UserPlace>,
    onMemberOf: (id: Int) -> List<UserPlace>,
    onRemoveFromParent: (structure: UserPlace, parent: UserPlace) -> Unit,
    onDetachAllFromParent: (parent: UserPlace) -> Unit,
    onForceAddToParents: (structure: UserPlace, parents: Set<String>) -> Unit,
    onMergeInto: (source: UserPlace, target: UserPlace) -> Unit,
) {
    // One structure gets a plain row, several get a header with their count and a separated list;
    // callbacks are passed through unchanged in both cases.
    when (structures.size) {
        0 -> return // brak budowli na miejscu → brak karty
        1 -> IcRow(R.drawable.ic_building, "Tu się znajdujesz") {
            StructureMemberOfLine(
                structure = structures[0],
                onMemberOf = onMemberOf,
                onRemoveFromParent = onRemoveFromParent,
                onDetachAllFromParent = onDetachAllFromParent,
                onForceAddToParents = onForceAddToParents,
                onMergeInto = onMergeInto,
            )
        }
        else -> IcCompositeRow(R.drawable.ic_building, null) {
            // Meta text is the count, so three structures show "3 budowli".
            ListSectionHeader("Tu się znajdujesz", "${structures.size} budowli")
            Spacer(Modifier.height(4.dp))
            // A divider goes before every item except the first, so n structures give n−1
            // dividers.
            structures.forEachIndexed { i, s ->
                if (i > 0) DividerSoft()
                StructureMemberOfLine(
                    structure = s,
                    onMemberOf = onMemberOf,
                    onRemoveFromParent = onRemoveFromParent,
                    onDetachAllFromParent = onDetachAllFromParent,
                    onForceAddToParents = onForceAddToParents,
                    onMergeInto = onMergeInto,
                )
            }
        }
    }
}

/**
 * Rozwijany wiersz pojedynczej budowli; po rozwinięciu pokazuje jej rodziców, każdego z przyciskiem
 * wyboru i przyciskiem usunięcia budowli z tego rodzica.
 */
@Composable
private fun StructureMemberOfLine(
    structure: UserPlace,
    onMemberOf: (id: Int) -> List<UserPlace>,
    onRemoveFromParent: (structure: UserPlace, parent: UserPlace) -> Unit,
    onDetachAllFromParent: (parent: UserPlace) -> Unit,
    onForceAddToParents: (structure: UserPlace, parents: Set<String>) -> Unit,
    onMergeInto: (source: UserPlace, target: UserPlace) -> Unit,
) {
    // The parent list is fetched once per structure id and cached, and fetched again after a
    // removal from this line. Other membership changes only show once the id key changes or this
    // line leaves composition.
    var parents by remember(structure.id) { mutableStateOf(onMemberOf(structure.id)) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on structure.id like parents, so a different structure starts collapsed.
        val expanded = remember(structure.id) { mutableStateOf(false) }
        // Set by a parent's folder button to that parent paired with a one-element list holding
        // this structure.
        val pair = remember { mutableStateOf<Pair<UserPlace, List<UserPlace>>?>(null) }

        // The whole header area toggles expanded; clipping first keeps the click ripple inside the
        // small shape.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .clickable { expanded.value = !expanded.value },
        ) {
            IcAccentHeaderRow(
                icon = R.drawable.ic_expand_less, // chevron rotorowany w [ExpandArrow]
                title = structure.name,
                placeId = structure.id,
                expanded = expanded.value,
                titleStyle = MaterialTheme.typography.titleMedium,
                height = 40.dp,
            )
            SmoothExpand(expanded.value) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Parents of this structure, deduplicated by id; one row per parent.
                    val distinct = parents.distinctBy { it.id }
                    // With no parents a single placeholder row is shown, and return@Column leaves
                    // only this inner Column lambda, so no parent rows follow.
                    if (distinct.isEmpty()) {
                        IcRow(R.drawable.ic_building, "Tu się znajdujesz", Modifier.height(40.dp)) {
                            // The whole placeholder text takes the onSurfaceVariant colour; pop
                            // closes the style pushed just before it.
                            val text = buildAnnotatedString {
                                pushStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant))
                                append("Poza rzeczową budowlą")
                                pop()
                            }

                            Text(
                                text = text,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        return@Column
                    }
                    // Each parent row holds a folder button, the name with a subtitle in the
                    // middle, and a delete button at the end.
                    distinct.forEachIndexed { i, p ->
                        if (i > 0) DividerSoft()
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only records the tapped parent with this structure; no callback is
                            // invoked here.
                            IconButton(onClick = { pair.value = p to listOf(structure) }) {
                                Ico(R.drawable.ic_folder_open, "Wybierz budowle-dzieci ${p.name}")
                            }
                            Column(Modifier.weight(1f)) {
                                // Name and subtitle are each held to one line with an ellipsis, so
                                // long names cannot push the buttons out of the row.
                                Text(
                                    p.name,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    placeSubtitle(p),
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Removal runs first and the list is refetched after it; writing
                            // parents recomposes this line, so the removed parent's row
                            // disappears, or the placeholder appears once none remain.
                            IconButton(onClick = {
                                onRemoveFromParent(structure, p)
                                parents = onMemberOf(structure.id)
                            }) {
                                Ico(R.drawable.ic_delete, "Usuń z budowli ${p.name}")
                            }
                        }
                    }
                }
            }
        }

    }
}

/**
 * Places with status POM show a waiting text instead of coordinates; every other place shows its
 * P-1992 easting and northing.
 */
internal fun placeSubtitle(p: UserPlace): String =
    if (p.wsStatus == Status.POM) "Oczekuje na współrzędne" else fmtP1992(p.lat, p.lon)

/**
 * The title takes all remaining width and the meta text sits at the right, both aligned to the
 * bottom of the row.
 */
@Composable
internal fun ListSectionHeader(title: String, meta: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Draws a 1 dp full-width line in outlineVariant at 60% alpha, used between list items.
 */
@Composable
internal fun DividerSoft() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)),
    )
}
