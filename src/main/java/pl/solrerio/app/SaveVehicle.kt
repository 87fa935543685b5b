package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zapisuje pojazd w tle; przy błędzie przywraca poprzednią rejestrację i pokazuje komunikat. */
suspend fun saveVehicle(
    ctx: Context, id: String, v: String,
    prev: String, plate: MutableState<String>
) {
    withContext(Dispatchers.IO) { runCatching { pushVehicle(ctx, id, v) } }
        .onFailure {
            // Runs after withContext has returned, so the rollback and the Toast happen on the
            // caller's dispatcher, not on IO.
            plate.value = prev
            Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show()
        }
}
