/*
 * Shows a car screen listing a place's markers whose status is not "done", nearest first. A
 * coroutine started at construction reads the current location, fetches the markers off the main
 * thread, then calls invalidate so the host asks for a new template. Until the list arrives, the
 * template shows only a loading header.
 */
package pl.solrerio.app

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Zadania przy miejscu (open). Posortowane po odległości, klik = nawigacja do zadania. */
class MarkersCarScreen(ctx: CarContext, private val p: CarPlace) : Screen(ctx) {
    private val scope = screenScope()
    /**
     * Stays null until the fetch finishes, and null is what selects the loading state.
     */
    private var list: List<Marker>? = null
    private var here: Location? = null
    private var failed = false

    init {
        scope.launch {
            here = withContext(Dispatchers.IO) { CarData.location(carContext) }
            list = withContext(Dispatchers.IO) {
                // A failed fetch gives an empty list, so the screen shows an error message instead
                // of loading forever.
                runCatching { Remote.markers(carContext, p.id).filter { it.status != "done" } }
                    .onFailure { failed = true }
                    .getOrDefault(emptyList())
            }
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        val header = ListTemplate.Builder().backHeader(carContext, "Zadania – ${p.name}").setLoading(list == null)
        val l = list ?: return header.build()
        val items = ItemList.Builder().setNoItemsMessage(if (failed) "Nie udało się pobrać zadań" else "Wszystko zrobione 👍")
        // A null distance sorts as 0.0, so such markers come first; sortedBy is stable, so equal
        // keys keep fetch order. Only the first six are shown.
        l.sortedBy { distM(here, it.lat, it.lon) ?: 0.0 }.take(6).forEach { m ->
            items.addItem(
                Row.Builder()
                    .setTitle(m.note.ifBlank { "Zadanie bez notatki" })
                    .addText(withDistance(distM(here, m.lat, m.lon), fmtCoords(m.lat, m.lon)))
                    .setOnClickListener {
                        // Any error from starting navigation is swallowed, so a tap never crashes
                        // the screen.
                        runCatching { carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:${m.lat},${m.lon}"))) }
                    }
                    .build()
            )
        }
        return header.setSingleList(items.build()).build()
    }
}
