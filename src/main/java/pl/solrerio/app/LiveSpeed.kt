package pl.solrerio.app

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

// Bieżąca prędkość — bez zapisu do bazy, tylko stan UI.
object LiveSpeed {
    /**
     * Compose snapshot state, so composables reading it recompose on change.
     */
    var kmh by mutableDoubleStateOf(0.0)
    var at by mutableLongStateOf(0L)   // czas ostatniego odczytu
}
