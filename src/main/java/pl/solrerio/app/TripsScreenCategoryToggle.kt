/*
 * Flips a trip between private and business: the new value goes into the shared override map at
 * once, then saveTripCategory runs in a coroutine.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Category-badge toggle: overrides the category immediately, then updates it in the background. */
internal class TripsScreenCategoryToggle(
    private val row: TripRow,
    private val catOverride: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Any category other than "private" becomes "private".
        val next = if (row.category == "private") "business" else "private"
        catOverride[row.id] = next
        scope.launch { saveTripCategory(ctx, row, next, catOverride) }
    }
}
