package pl.solrerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SwipeTripContent(
    private val row: TripRow,
    private val onOpen: (String) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(swipeTrip: ColumnScope, composer: Composer, flags: Int) {
        sourceInformation(composer, "C497@25661L18,497@25635L45:TripsScreen.kt#h1yndx")
        // Skip when nothing changed and recomposition is not forced.
        if (!composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
            // Keeps this group's previous output unchanged.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(944371588, flags, -1, "pl.solrerio.app.TripsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TripsScreen.kt:497)")
        }
        sourceInformationMarkerStart(composer, 1302997526, "CC(remember):TripsScreen.kt#9igjgp")
        // The click lambda is rebuilt only when onOpen or row changed, or when nothing is stored
        // yet. Otherwise the stored instance is reused, so TripExpanded gets the same argument.
        val invalid = composer.changed(onOpen) or composer.changed(row)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Companion.Empty) {
            // row.id is read when the click happens, not when the lambda is built.
            remembered = { onOpen(row.id) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onOpenTrip = remembered as () -> Unit
        // Must stay paired with the start marker above.
        sourceInformationMarkerEnd(composer)
        TripExpanded(row, onOpenTrip, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
