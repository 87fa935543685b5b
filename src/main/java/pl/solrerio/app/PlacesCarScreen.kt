/*
 * Shows a car map screen listing places as colored markers, with data loaded away from the main
 * thread. reload fetches places and location, and fetches storm labels only when the list is not
 * stale, all on the IO dispatcher. It then stores the results in fields and calls invalidate, so
 * onGetTemplate rebuilds the list from them. onGetTemplate filters by farmsOnly, sorts by
 * distance, caps the list at the host's limit and pushes PlaceCarScreen on tap. The action strip
 * toggles off-road mode while tracking runs, or flips the farm filter otherwise.
 */
package pl.solrerio.app

import android.content.Intent
import android.location.Location
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Launcher list of places as colored map markers (PlaceListMapTemplate).
class PlacesCarScreen(ctx: CarContext) : Screen(ctx) {
    private val scope = screenScope()
    /**
     * Null means no load has finished yet, and onGetTemplate then returns a loading template
     * instead of a list.
     */
    private var places: List<CarPlace>? = null
    private var here: Location? = null
    private var storms: Map<Int, String> = emptyMap() // placeId → storm label
    /**
     * Set before launching and cleared only after the fields are assigned, so a refresh pull
     * during a fetch is ignored.
     */
    private var loading = false
    /**
     * When true, only places whose kind is "farm" are listed.
     */
    private var farmsOnly = true   // "Obiekty": tylko farmy

    /**
     * The ConstraintManager service needs car API level 2; older hosts, or any throw while asking,
     * fall back to 6 rows.
     */
    private fun limit(): Int =
        try {
            if (carContext.carAppApiLevel >= 2) {
                carContext.getCarService(ConstraintManager::class.java)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST)
            } else 6
        } catch (e: Throwable) { 6 }

    /**
     * Starts the first load at construction, so the first template shows loading.
     */
    init { reload() }

    private fun reload() {
        if (loading) return
        loading = true
        scope.launch {
            // stale tells whether the list came from the phone's memory rather than a fresh fetch.
            val (list, stale) = withContext(Dispatchers.IO) { CarData.places(carContext) }
            val loc = withContext(Dispatchers.IO) { CarData.location(carContext) }
            // burze tylko w zasięgu — bez niego zostaje pusta mapa burz
            val st = if (stale) emptyMap()
                     else withContext(Dispatchers.IO) { CarData.storms(carContext) }
            // loading is cleared in the same step as the data is stored, after all three fetches
            // finish.
            places = list; here = loc; storms = st; loading = false
            // stale=true znaczy, że lista jest z pamięci telefonu — mówimy to kierowcy wprost
            if (stale && list.isNotEmpty())
                CarToast.makeText(carContext, "Bez zasięgu – lista z pamięci telefonu",
                    CarToast.LENGTH_SHORT).show()
            // Asks the host to call onGetTemplate again with the new fields.
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        val b = PlaceListMapTemplate.Builder()
            .setTitle(if (farmsOnly) "Obiekty" else "Lokalizacje")
            .setHeaderAction(Action.APP_ICON)
            .setOnContentRefreshListener { reload() }
            .setActionStrip(actions())
        // własna pozycja na mapie tylko przy uprawnieniu do dokładnej lokalizacji
        val fine = carContext.checkSelfPermission(
            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (fine) b.setCurrentLocationEnabled(true)
        // An empty but loaded list falls through to the no-items message.
        val list = places ?: return b.setLoading(true).build()
        val items = ItemList.Builder()
        // Unknown distances sort last via MAX_VALUE, e.g. 3 km, unknown, 1 km becomes 1 km, 3 km,
        // unknown. Sorting happens before take, so the nearest places survive the limit.
        val shown = list.filter { !farmsOnly || it.kind == "farm" }
            .sortedBy { distM(here, it.lat, it.lon) ?: Double.MAX_VALUE }
            .take(limit())
        if (shown.isEmpty()) items.setNoItemsMessage(
            // bez tokenu prosimy o połączenie konta, inaczej lista jest po prostu pusta
            if (Prefs(carContext).token.isBlank()) "Połącz telefon z kontem w aplikacji Floki"
            else if (farmsOnly) "Brak farm w Lokalizacjach" else "Brak Lokalizacji")
        for (p in shown) {
            val d = distM(here, p.lat, p.lon)
            val kind = kindShort(p.kind)
            // listOfNotNull drops missing parts; with no kind, no storm and markersTodo 2, the
            // text is just "📍 2 do zrobienia".
            val sub = listOfNotNull(kind, storms[p.id],
                if (p.markersTodo > 0) "📍 ${p.markersTodo} do zrobienia" else null)
                .joinToString(" · ")
            // The marker is red for a place with a storm label, whatever its kind; otherwise green
            // for farm, blue for home, secondary for anything else.
            items.addItem(Row.Builder()
                .setTitle(p.name)
                .addText(withDistance(d, sub))
                .setMetadata(Metadata.Builder()
                    .setPlace(Place.Builder(CarLocation.create(p.lat, p.lon))
                        .setMarker(PlaceMarker.Builder()
                            .setColor(if (p.id in storms) CarColor.RED
                                else when (p.kind) { "farm" -> CarColor.GREEN; "home" -> CarColor.BLUE
                                    else -> CarColor.SECONDARY })
                            .build())
                        .build())
                    .build())
                .setOnClickListener { screenManager.push(PlaceCarScreen(carContext, p, d, storms[p.id])) }
                .build())
        }
        return b.setItemList(items.build()).build()
    }

    // listek akcji z prawej mapy: marker pod ręką + (zależnie od kontekstu)
    // toggle off-roadu albo przełącznik filtra obiekty/lokalizacje
    private fun actions(): ActionStrip {
        val b = ActionStrip.Builder()
            .addAction(Action.Builder().setTitle("📍 Zadanie")
                .setOnClickListener { markerHere(carContext, scope) }.build())
        // OFF-ROAD tylko w trasie (service żyje)
        if (TrackingService.running) {
            b.addAction(Action.Builder()
                .setTitle(if (TrackingService.offroadOn) "🚜 Off-road: wł." else "🚜 Off-road")
                .setOnClickListener {
                    // Any exception from startService is swallowed, so the toast and redraw still
                    // run.
                    try { carContext.startService(Intent(carContext, TrackingService::class.java)
                        .setAction("pl.solrerio.app.OFFROAD")) } catch (e: Throwable) {}
                    // offroadOn is read before the service handles the intent, so the message
                    // names the state being switched to.
                    CarToast.makeText(carContext, if (TrackingService.offroadOn)
                        "Off-road wyłączony" else "Off-road włączony – GPS co 1 s",
                        CarToast.LENGTH_SHORT).show()
                    // Redraws after 400 ms so the title reads offroadOn again, rather than
                    // immediately after sending the intent.
                    scope.launch { delay(400); invalidate() }
                }.build())
        } else b.addAction(Action.Builder()
            .setTitle(if (farmsOnly) "Wszystkie" else "Farmy")
            .setOnClickListener { farmsOnly = !farmsOnly; invalidate() }.build())
        return b.build()
    }
}
