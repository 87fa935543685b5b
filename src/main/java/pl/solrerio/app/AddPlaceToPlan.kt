/*
 * Runs the remote add off the main thread, then updates the caller's Compose state and reports the
 * outcome in a short Toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Szybkie planowanie: dodaje miejsce do dzisiejszego planu dnia i pokazuje wynik w Toaście. */
internal suspend fun addPlaceToPlan(context: Context, place: UserPlace, planBusy: MutableState<Boolean>, planTick: MutableIntState) {
    val res = withContext(Dispatchers.IO) { addPlaceToPlanRemote(context, place) }
    planBusy.value = false
    // The busy flag is cleared and the tick is incremented whether or not the add succeeded.
    planTick.intValue++
    res.onSuccess {
        Toast.makeText(context, "„${place.name}” w dzisiejszym planie dnia", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show() }
}
