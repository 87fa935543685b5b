/*
 * Shows one place as a car pane: a summary row with distance, kind and area, a weather row, and,
 * when the place has open markers, a row with the first two of them plus a shortcut to the full
 * list. On creation a coroutine fetches the weather and, only if needed, the open markers off the
 * main thread. It stores them in fields and calls invalidate so that onGetTemplate runs again;
 * until then those rows show "…". The "Nawiguj" action passes the place's coordinates to a
 * navigation app as a geo intent.
 */
package pl.solrerio.app

import android.content.Intent
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Karta jednego miejsca/działki — to, co widzi kierowca po kliknięciu:
 *  kluczowe info, pogoda, otwarte zadania i nawigacja. */
class PlaceCarScreen(
    ctx: CarContext,
    private val p: CarPlace,
    /** Odległość do miejsca, jeśli znana */
    private val dist: Double?,
    private val storm: String?,
) : Screen(ctx) {

    /**
     * Null means the weather is still loading or its fetch failed, and both cases render as "…".
     */
    private var weather: String? = null
    /**
     * Stays null when markersTodo is 0 or when the fetch fails.
     */
    private var todo: List<Marker>? = null
    private val scope = screenScope()

    init {
        scope.launch {
            // Example: temp 12.6, desc "pochmurno", wind 20.4 from "NW" and gusts 35 give "13°,
            // pochmurno, wiatr 20 km/h NW". Gusts appear only from 40 up, and any exception yields
            // null.
            weather = withContext(Dispatchers.IO) {
                runCatching {
                    val w = Remote.weather(carContext, p.lat, p.lon)
                    listOfNotNull(
                        w.temp?.let { "${Math.round(it)}°" },
                        w.desc.takeIf { it.isNotBlank() },
                        w.wind?.let { "wiatr ${Math.round(it)} km/h${w.windFrom.takeIf { d -> d.isNotBlank() }?.let { d -> " $d" } ?: ""}" },
                        w.gusts?.takeIf { it >= 40 }?.let { "porywy ${Math.round(it)}" },
                    ).joinToString(", ")
                }.getOrNull()
            }
            // Otwarte zadania wczytujemy tylko, gdy jakieś są.
            if (p.markersTodo > 0) {
                todo = withContext(Dispatchers.IO) {
                    // Any marker whose status is not "done" counts as open.
                    runCatching { Remote.markers(carContext, p.id).filter { it.status != "done" } }.getOrNull()
                }
            }
            // Runs once after both fetches, so the template is rebuilt a single time with whatever
            // results arrived.
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()

        pane.addRow(
            Row.Builder().setTitle(
                listOfNotNull(
                    distText(dist),
                    kindShort(p.kind),
                    p.areaHa?.let { "%.1f ha".format(PL, it) },
                ).joinToString(" · "),
            ).build(),
        )
        // „…" dopóki pogoda nie jest znana.
        pane.addRow(Row.Builder().setTitle("Pogoda").addText(listOfNotNull(storm, weather ?: "…").joinToString(" · ")).build())
        // Pierwsze dwa otwarte zadania w jednym wierszu.
        if (p.markersTodo > 0) {
            pane.addRow(Row.Builder().setTitle("📍 ${p.markersTodo} do zrobienia").addText(todo?.take(2)?.joinToString(" · ") { it.note.ifBlank { "bez notatki" } } ?: "…").build())
        }

        pane.addAction(
            Action.Builder().setTitle("Nawiguj").apply {
                // FLAG_PRIMARY (1), dostępne od API 4.
                if (carContext.carAppApiLevel >= 4) setFlags(1)
            }
                .setOnClickListener { navigate() }
                .build(),
        )
        // Skrót do zadań, gdy są otwarte.
        if (p.markersTodo > 0) {
            pane.addAction(
                Action.Builder().setTitle("Zadania")
                    .setOnClickListener { screenManager.push(MarkersCarScreen(carContext, p)) }
                    .build(),
            )
        }

        return PaneTemplate.Builder(pane.build()).backHeader(carContext, p.name).build()
    }

    private fun navigate() {
        // Any exception from startCarApp is caught and shown as a long toast instead.
        runCatching {
            carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:${p.lat},${p.lon}")))
        }.onFailure {
            CarToast.makeText(carContext, "Brak nawigacji w Android Auto", CarToast.LENGTH_LONG).show()
        }
    }
}
