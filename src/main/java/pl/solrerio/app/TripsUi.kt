package pl.solrerio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Which trips view is selected; null when none is.
 */
object TripsUi {
    /**
     * A single process-wide state: it outlives any one screen, and every reader recomposes when it
     * changes.
     */
    val view = mutableStateOf<String?>(null)
}
