package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Globalny, obserwowalny stan UI. null = jeszcze nie wczytany z [Prefs]; [schemeSet] = schemat konta
 * ustawiony w tym procesie (także na null); [linkTick] rośnie, gdy telefon dołącza do konta albo konto
 * zostaje usunięte (token w [Prefs] się zmienia); [photoTick] rośnie, gdy PhotoSyncWorker wyśle zdjęcie.
 */
object UiState {
    var scheme: AccountScheme? by mutableStateOf(null)
    var schemeSet: Boolean by mutableStateOf(false)
    var sunMode: Boolean? by mutableStateOf(null)
    var adminOnly: Boolean? by mutableStateOf(null)
    var latencyOnBar: Boolean? by mutableStateOf(null)
    var wallpaperColors: Boolean? by mutableStateOf(null)
    var linkTick: Int by mutableIntStateOf(0)
    var photoTick: Int by mutableIntStateOf(0)
}
