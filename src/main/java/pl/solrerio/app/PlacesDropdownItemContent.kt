/*
 * Shows one dropdown entry whose label comes from placesDropdownItemText(isPinned) and whose icon
 * is placesDropdownItemIcon. Its click handler from placesDropdownItemClick receives the pinned
 * flag, place, prefs and both state holders, and is rebuilt only when isPinned, place or prefs
 * change.
 */
package pl.solrerio.app

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PlacesDropdownItemContent(
    private val isPinned: Boolean,
    private val place: UserPlace,
    private val prefs: Prefs,
    private val menuFor: MutableState<Int?>,
    private val pinned: MutableState<List<Int>>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember(isPinned, place, prefs) {
            placesDropdownItemClick(isPinned, place, prefs, menuFor, pinned)
        }
        DropdownMenuItem(
            text = placesDropdownItemText(isPinned),
            onClick = onClick,
            leadingIcon = placesDropdownItemIcon,
        )
    }
}
