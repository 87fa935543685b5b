package pl.solrerio.app

import androidx.compose.ui.window.DialogProperties

/** Okna z formularzem: dotknięcie poza oknem nie zamyka go, więc wpisany tekst nie przepada. */
val formDialog = DialogProperties(dismissOnClickOutside = false)
