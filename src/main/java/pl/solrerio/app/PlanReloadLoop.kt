package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Nasłuchuje zmian na serwerze ([Api.waitChanges]) i przy nowej wersji zwiększa licznik
 *  [reload], co wymusza przeładowanie planu. */
suspend fun planReloadLoop(
    ctx: Context,
    dragId: MutableState<Int?>,
    reload: MutableIntState,
) {
    val prefs = Prefs(ctx)
    // Bez tokenu nie nasłuchujemy zmian.
    if (prefs.token.isBlank()) return
    // Wersja startowa; -1 oznacza brak znanej wersji.
    var version = withContext(Dispatchers.IO) { Api.waitChanges(prefs, -1L) } ?: -1L
    while (true) {
        val seq = withContext(Dispatchers.IO) { Api.waitChanges(prefs, version) }
        when (seq) {
            // A null result keeps the old version, so the next wait resumes from it.
            null -> delay(15_000L)                      // brak odpowiedzi — odczekaj przed kolejną próbą
            version -> Unit                             // bez zmiany — wznów oczekiwanie
            else -> {
                // The version advances even during a drag, so a change seen then is skipped, not
                // replayed after the drag ends.
                version = seq
                if (dragId.value == null) reload.intValue += 1  // w trakcie przesuwania nie przeładowujemy
            }
        }
    }
}
