package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Zapisuje pojazd w tle; przy błędzie przywraca poprzednią rejestrację i pokazuje komunikat. */
suspend fun saveVehicle(
    ctx: Context, id: String, v: String,
    prev: String, plate: MutableState<String>
) {
    PlateSetter(ctx, id, v).run()
        .onFailure {
            // Runs after run() has returned, so the rollback and the Toast happen on the caller's
            // dispatcher, not on IO.
            plate.value = prev
            Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_SHORT).show()
        }
}
