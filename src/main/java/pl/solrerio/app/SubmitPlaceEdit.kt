/*
 * Builds one PlaceEdit from the editor's current state holders and hands it to onSave. The
 * optional fields margin, area, teamId and share become null unless their conditions hold.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("LongParameterList", "LongMethod")
/** Zbiera pola edytora miejsca w [PlaceEdit] i woła zapis. */
suspend fun submitPlaceEdit(
    onSave: suspend (PlaceEdit) -> Unit,
    name: String,
    fence: Boolean,
    osm: OsmArea?,
    place: UserPlace?,
    kind: MutableState<String>,
    radius: MutableIntState,
    square: MutableState<Boolean>,
    categoryId: MutableState<Int>,
    ownColor: MutableState<String>,
    useOsm: MutableState<Boolean>,
    margin: MutableIntState,
    ownerTeam: MutableState<Int?>,
    targets: MutableState<List<Pair<Int, String>>>,
    shareOn: MutableState<Boolean>,
    shareSel: MutableState<Set<Int>>,
) {
    // onSave is awaited here, so this function returns only after the save finishes, and any
    // exception it throws propagates to the caller.
    onSave(
        PlaceEdit(
            name = name.trim(),
            kind = kind.value,
            radius = radius.intValue,
            square = square.value,
            categoryId = categoryId.value,
            color = ownColor.value,
            // margines tylko dla kwadratu, geofencu lub nowego pola z OSM
            margin =
                margin.intValue.takeIf {
                    // The OSM case counts only for a new place, so editing an existing place that
                    // is neither square nor a fence gives a null margin, even when useOsm is true.
                    square.value ||
                        fence ||
                        (osm != null && place == null && useOsm.value)
                },
            area =
                osm?.takeIf { place == null && useOsm.value }?.ring,
            // dom i nocleg nie mają zespołu właściciela
            teamId =
                ownerTeam.value
                    .takeIf { kind.value != "home" && kind.value != "lodging" },
            // tylko dla nowej farmy bez zespołu, gdy są cele udostępniania
            share =
                (shareOn.value && shareSel.value.isNotEmpty()).takeIf {
                    // Inside this case, share is true only when sharing is on and at least one
                    // target is selected. With sharing on and an empty selection it is false.
                    place == null && kind.value == "farm" &&
                        ownerTeam.value == null && targets.value.isNotEmpty()
                },
            shareTo = if (shareOn.value) shareSel.value.toList() else emptyList(),
        ),
    )
}
