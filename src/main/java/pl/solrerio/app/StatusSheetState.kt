/*
 * Keeps one process-wide flag in Compose state, shared by all callers.
 */
package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Czy status-sheet jest otwarty.
 */
object StatusSheetState {
    /**
     * Starts false, and assigning it recomposes the composables that read it.
     */
    var open by mutableStateOf(false)
}
