package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Globalny, obserwowalny stan UI. null = jeszcze nie wczytany z [Prefs]; [schemeSet] = schemat konta
 * ustawiony w tym procesie (także na null).
 */
object UiState {
    var scheme: AccountScheme? by mutableStateOf(null)
    var schemeSet: Boolean by mutableStateOf(false)
    var sunMode: Boolean? by mutableStateOf(null)
    var adminOnly: Boolean? by mutableStateOf(null)
    var latencyOnBar: Boolean? by mutableStateOf(null)
    var wallpaperColors: Boolean? by mutableStateOf(null)
}
