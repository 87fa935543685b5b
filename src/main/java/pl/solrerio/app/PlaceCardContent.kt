/*
 * Renders one place's card body in Compose: a header row with name, pin, weather and status icons,
 * a pin/unpin dropdown, a line of info segments, and an expandable row of action buttons. The
 * class holds the place plus several MutableState objects shared with the caller. Reading those
 * states during composition makes this card recompose when the caller changes which card is
 * expanded, which menu is open, the weather map or the pinned list. Writes go back through the
 * same states: the menu item replaces pinnedState and persists it, and clearing menuForState
 * closes the menu.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class PlaceCardContent(
    private val isHere: Boolean,
    private val place: UserPlace,
    private val here: Location?,
    private val ctx: Context,
    private val isPinned: Boolean,
    private val expandedState: MutableState<Int?>,
    private val wxState: MutableState<Map<Int, Triple<Int, Boolean, Int>>>,
    private val menuForState: MutableState<Int?>,
    private val prefs: Prefs,
    private val pinnedState: MutableState<List<Int>>,
    private val all: List<UserPlace>,
    private val list: List<UserPlace>,
    private val onShow: (Double, Double) -> Unit,
    private val onMapTask: (Double, Double, String) -> Unit,
    private val reloadState: MutableIntState,
) {
    // Content of the place card; the card's column scope is not used directly.
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            // The "you are here" label is drawn above the header only for the card flagged by
            // isHere.
            if (isHere) {
                IcText(
                    Icons.Filled.LocationOn, "jesteś tutaj",
                    style = MaterialTheme.typography.labelMedium,
                    color = HereLime, weight = FontWeight.SemiBold,
                    iconSize = 16.dp
                )
            }
            // 1) name + pin + weather, then status icons and visit count
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(placeColor(place))
                Spacer(
                    Modifier.padding(start = 8.dp)
                )
                // This inner row takes all width left over by the trailing icons and visit count.
                // Inside it the name also has weight(1f), so a long name ellipsizes while the pin
                // and weather glyph keep their size.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    if (isPinned) {
                        Ic(
                            R.drawable.ic_pin, 18.dp,
                            MaterialTheme.colorScheme.primary,
                            "Przypięta", Modifier.padding(end = 4.dp)
                        )
                    }
                    Text(
                        place.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // weather is hidden while the expanded card shows it
                    if (expandedState.value == place.id &&
                        PlaceUi.weatherOpen[place.id] == true
                    ) {

                    } else {
                        // Weather is skipped only when this card is expanded and
                        // PlaceUi.weatherOpen is true for its id. A place with no entry in wxState
                        // also shows nothing.
                        run {
                            val w = wxState.value[place.id]
                            if (w == null) {
                            } else {
                                // When the triple's third value is 3 or more, the storm glyph
                                // replaces weatherIcon(first, second). For example, Triple(a, b,
                                // 3) always shows the storm.
                                Text(
                                    " " + if (w.third >= 3) "⛈️" else weatherIcon(
                                        w.first, w.second
                                    ),
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                }
                val onSurfaceVariant =
                    MaterialTheme.colorScheme.onSurfaceVariant
                // && binds tighter than ||, so sharedTo counts only when noShare equals false,
                // while sharedBy or teamId alone always show the link icon. For example, with only
                // sharedTo set and noShare true, no icon appears.
                if (place.sharedBy != null || place.teamId != null ||
                    place.sharedTo != null && place.noShare == false) {
                    Ic(
                        R.drawable.ic_link, 18.dp, onSurfaceVariant,
                        "Udostępniona", Modifier.padding(start = 6.dp)
                    )
                }

                if (place.readOnly) {
                    Ic(
                        Icons.Filled.Lock, 16.dp,
                        MaterialTheme.colorScheme.tertiary,
                        "Tylko do odczytu", Modifier.padding(start = 2.dp)
                    )
                }
                // The check-circle count appears only for a positive markersTodo. Zero hides it.
                if (place.markersTodo > 0) {
                    IcText(
                        Icons.Filled.CheckCircle,
                        "${place.markersTodo}",
                        Modifier.padding(start = 6.dp),
                        MaterialTheme.typography.bodyMedium,
                        MaterialTheme.colorScheme.tertiary,
                        FontWeight.SemiBold,
                        16.dp
                    )
                }
                // The minimum width with end alignment keeps the visit counts of different cards
                // right-aligned even when they have different digit counts.
                Text(
                    place.visits.toString() + "×",
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .widthIn(min = 36.dp),
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // 2) dropdown
            val menuForId = menuForState.value
            // A single menuForState id is shared by all cards, so at most one card's menu is open.
            // Dismissing or choosing an item resets it to null.
            val menuOpen = menuForId != null && menuForId == place.id
            DropdownMenu(
                expanded = menuOpen, onDismissRequest = { menuForState.value = null }
            ) {
                DropdownMenuItem(
                    text = { Text(if (isPinned) "Odepnij" else "Przypnij") },
                    onClick = {
                        menuForState.value = null
                        val next = if (isPinned) {
                            // Unpinning removes the first occurrence of the id. Pinning appends
                            // it, so the list keeps pin order. The same list is assigned to the
                            // state and saved, so the UI and prefs agree.
                            pinnedState.value - place.id
                        } else {
                            pinnedState.value + place.id
                        }
                        pinnedState.value = next
                        SyncRepo.savePinned(prefs, next)
                    }
                )
            }
            // listOfNotNull drops the null entries, and the remaining segments keep this order:
            // category or kind, distance or size, team, stay dates, note, last visit, photo count,
            // offline map. The offline segment is added only when OfflineMaps.version is
            // non-negative and a map exists for this id.
            val segs = listOfNotNull(
                place.category?.let {
                    // A category wins, with the label icon. Without one, the kind name is shown
                    // without an icon.
                    Seg(
                        R.drawable.ic_label,
                        it
                    )
                }
                    ?: Seg(
                        null,
                        placeKindName(place.kind)
                    ),

                (if ((here != null)) run {
                    // With a known location, a cached road distance is preferred. Otherwise the
                    // straight-line distance is shown, prefixed with "≈". Without a location the
                    // segment describes the place's size instead: a square, then areaHa to one
                    // decimal, then the radius in metres.
                    val km = PlaceUi.roadKm[place.id]
                    if (km != null) {
                        // The road distance is formatted with the PL locale to one decimal place.
                        Seg(R.drawable.ic_car, "%.1f km".format(PL, km))
                    } else Seg(
                        R.drawable.ic_navigation,
                        "≈ " + fmtDist(
                            distanceTo(
                                here,
                                place.lat, place.lon
                            )
                        )
                    )
                } else (if ((place.isSquare())) "kwadrat 5×5 m" else if ((place.areaHa != null)) "pow. %.1f ha".format(
                    PL, place.areaHa
                ) else "promień " + place.radiusM + " m").let { Seg(null, it) }),

                place.teamName?.let { Seg(R.drawable.ic_group, it) },
                (if ((place.kind == "lodging")) Seg(
                    R.drawable.ic_bed,
                    stayText(
                        place.stayFrom, place.stayTo
                    )
                ) else null),

                place.note.trim().ifBlank { null }?.let {
                    // Notes longer than 40 characters are cut to 39 characters, trimmed and given
                    // "…", so a 50-character note becomes at most 40 characters. A blank note
                    // produces no segment.
                    Seg(
                        Icons.Filled.Create,
                        if (it.length > 40) it.take(39).trimEnd() + "…" else it
                    )
                },
                Seg(null, "ostatnio: " + (place.lastVisit?.let { fmtDay(it) } ?: "–")),
                if (place.photos > 0) Seg(
                    R.drawable.ic_camera,
                    place.photos.toString()
                ) else null,
                if ((OfflineMaps.version >= 0 && OfflineMaps.has(ctx, place.id))) Seg(
                    R.drawable.ic_map,
                    "offline"
                ) else null
            )
            // All segments share one small text style and the onSurfaceVariant color.
            IconLine(
                segs,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // 3) tryb rozwinięty
            val expanded = expandedState.value == place.id
            // The action row is shown only while expandedState holds this place's id. Because one
            // id is shared, expanding another card collapses this one.
            SmoothExpand(expanded) {
                Row(Modifier.padding(top = 8.dp)) {
                    // onShow receives only the coordinates, while onMapTask also gets the place
                    // name.
                    TextButton(onClick = { onShow(place.lat, place.lon) }) {
                        Text("Pokaż")
                    }
                    TextButton(onClick = { onMapTask(place.lat, place.lon, place.name) }) {
                        Text("Mapa")
                    }
                }
            }
        }
    }
}
