package pl.solrerio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Sygnał „otwórz zakładkę Plan dnia" (np. po kliknięciu w powiadomienie). */
object PlanOpen {
  /**
   * Compose state, so UI reading it recomposes when it is set.
   */
  val req = mutableStateOf(false)
  /** dzień do otwarcia zamiast „dziś" (null = dziś). */
  val day = mutableStateOf<String?>(null)
}
