/*
 * Draws one place as a full-width card. A tap runs the handler from placesCardClick, which is
 * given expanded, and a long press runs the one from placesCardLongClick, which is given menuFor.
 * The card body is placesCardMenu. The shared MutableState holders pinned, menuFor, expanded, wx
 * and reload are read or handed on, so a write made from any card reaches every composable that
 * reads them.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

class PlacesCardContent(
    private val site: DocPlace?,
    private val place: UserPlace,
    private val haptic: HapticFeedback,
    private val pinned: MutableState<List<Int>>,
    private val menuFor: MutableState<Int?>,
    private val expanded: MutableState<Int?>,
    private val here: Location?,
    private val ctx: Context,
    private val wx: MutableState<Map<Int, Triple<Int, Boolean, Int>>>,
    private val prefs: Prefs,
    private val all: List<UserPlace>,
    private val list: List<UserPlace>,
    private val onShow: Function2<Double, Double, Unit>,
    private val onMapTask: Function3<Double, Double, String, Unit>,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // True only when site exists and shares this place's id; a null site leaves every card
        // unmarked.
        val isSite = site != null && place.id == site.id
        // Reading pinned.value during composition makes this card recompose whenever the pinned id
        // list is replaced.
        val isPinned = pinned.value.contains(place.id)
        val modifier = Modifier.fillMaxWidth()
        // Rebuilt only when haptic or place changes; the menuFor holder captured first is kept
        // across recompositions.
        val onLongClick = remember(haptic, place) {
            placesCardLongClick(haptic, place, menuFor)
        }
        // The tap handler is cached the same way, keyed only on place.
        val onClick = remember(place) {
            placesCardClick(place, expanded)
        }
        val colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
        // Only the site card gets the 2 dp HereLime outline; the others pass null and draw no
        // border.
        val border =
            if (isSite) {
                BorderStroke(
                    width = 2.dp,
                    color = HereLime,
                )
            } else {
                null
            }
        Card(
            modifier =
                modifier.combinedClickable(
                    onLongClick = onLongClick,
                    onClick = onClick,
                ),
            shape = CardDefaults.shape,
            colors = colors,
            elevation = CardDefaults.cardElevation(),
            border = border,
            content = {
                placesCardMenu(
                    isSite = isSite,
                    place = place,
                    here = here,
                    ctx = ctx,
                    isPinned = isPinned,
                    expanded = expanded,
                    wx = wx,
                    menuFor = menuFor,
                    prefs = prefs,
                    pinned = pinned,
                    all = all,
                    list = list,
                    onShow = onShow,
                    onMapTask = onMapTask,
                    reload = reload,
                )
            },
        )
    }
}
