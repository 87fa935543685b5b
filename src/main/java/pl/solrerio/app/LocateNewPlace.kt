package pl.solrerio.app

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ustala pozycję nowego miejsca: najpierw ostatni dobry fix, potem świeżo
 * zebrane fixy, na końcu bieżąca lokalizacja. Z pozycji wyznacza obszar OSM.
 */
suspend fun LocateNewPlace(
  ctx: Context,
  newPlaceOsm: MutableState<OsmArea?>,
  newPlaceAt: MutableState<Pair<Location, Float>?>,
) {
  Toast.makeText(ctx, "Ustalam pozycję…", Toast.LENGTH_SHORT).show()
  runCatching {
    // Each source is tried only when the previous one returns null. The current location supplies
    // its own accuracy. Any exception, including from currentLocation, goes to onFailure.
    RecentFixes.best() ?: collectFixes(ctx) ?: currentLocation(ctx).let { it to it.accuracy }
  }.onSuccess { fix ->
    val area = withContext(Dispatchers.IO) { osmAreaNear(ctx, fix) }
    newPlaceOsm.value = area
    newPlaceAt.value = fix
  }.onFailure { e ->
    if (e !is CancellationException) {
      // Cancellation is never shown to the user.
      Toast.makeText(ctx, "Brak pozycji GPS: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
