package pl.solrerio.app

import androidx.compose.runtime.mutableStateOf

/** Pytanie o cel wizyty czekające na pokazanie (ustawia je MainActivity po dotknięciu powiadomienia). */
object VisitAsk {
    val pending = mutableStateOf<VisitReq?>(null)
}
