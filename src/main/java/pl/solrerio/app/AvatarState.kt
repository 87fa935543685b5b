package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Obserwowalny awatar zalogowanego użytkownika (Prefs.avatar); null = brak. */
object AvatarState {
    var mine: String? by mutableStateOf(null)
}
