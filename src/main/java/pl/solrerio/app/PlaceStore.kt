package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zapis danych miejsca na serwerze. */
class PlaceStore(private val ctx: Context) {
    /** Notatka miejsca (przycięta). Błąd: komunikat, a zapis kończy się bez zmiany stanu. */
    suspend fun setNote(placeId: Int, note: String) {
        withContext(Dispatchers.IO) { runCatching { Remote.setPlaceNote(ctx, placeId, note.trim()) } }
            .onFailure {
                Toast.makeText(ctx, "Nie zapisano: ${it.message}", Toast.LENGTH_LONG).show()
                throw CancellationException(it.message)
            }
    }
}
