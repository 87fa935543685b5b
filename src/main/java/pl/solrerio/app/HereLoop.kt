package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Stałe odświeżanie pozycji „tu jestem” (co 2 minuty): nieudany odczyt nie kasuje ostatniego
 * dobrego; „brak pozycji” tylko przy braku jakiegokolwiek fixa. */
suspend fun hereLoop(context: Context, here: MutableState<Location?>, noPos: MutableState<Boolean>) {
    while (true) {
        val location = withContext(Dispatchers.IO) { hereLocation(context) }
        if (location != null) {
            here.value = location
            noPos.value = false
        } else if (here.value == null) {
            noPos.value = true
        }
        // Waits two minutes after each lookup completes.
        delay(120_000)
    }
}
