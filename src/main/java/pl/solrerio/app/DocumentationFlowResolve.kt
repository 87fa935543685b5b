package pl.solrerio.app

import android.content.Context
import android.location.Location
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Bez obiektu": works out the town from the current position (the part
 *  after the postcode in the address, else its last comma-separated part),
 *  pins the position and clears the picked object (placeId = -1). */
internal suspend fun resolveHereTown(
    ctx: Context,
    here: MutableState<Location?>,
    hereFix: MutableState<Location?>,
    noPlaceTown: MutableState<String?>,
    placeId: MutableState<Int?>,
) {
    // Fetched on the IO dispatcher; if that yields nothing, the position already held in here is
    // used.
    val loc = withContext(Dispatchers.IO) { fetchRecentOrDocLocation(ctx) } ?: here.value
    // With no position at all, every state stays unchanged.
    if (loc == null) {
        Toast.makeText(ctx, "Brak pozycji GPS – bez obiektu nie da się ustalić miejscowości", Toast.LENGTH_LONG).show()
        return
    }
    hereFix.value = loc
    // "ul. Długa 5, 00-950 Warszawa" gives "Warszawa"; without a postcode, the text after the last
    // ", ".
    noPlaceTown.value = docAddress(ctx, loc.latitude, loc.longitude)
        ?.let { a -> Regex("""\d{2}-\d{3}\s+(.+)$""").find(a)?.groupValues?.get(1) ?: a.substringAfterLast(", ") }
        ?.trim()?.ifBlank { null }
    placeId.value = -1
}
