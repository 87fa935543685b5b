package pl.solrerio.app

import android.content.Context
import android.location.Location

/**
 * Rozpoznanie „jestem na terenie": wjazd tylko przy dobrej dokładności fixa,
 * wyjazd dopiero po [EXIT_MS] nieprzerwanego pobytu poza okolicą miejsca.
 */
object OnSite {
    /** próg dokładności fixa do wjazdu */
    const val ENTER_ACC = 50f
    /** fixy o gorszej dokładności nie ruszają liczenia wyjazdu */
    const val EXIT_ACC = 40f
    /** luz bramy wokół miejsca */
    const val GATE_MARGIN_M = 60
    /** dodatkowy luz ponad bramą przy wyjeździe */
    const val EXIT_MARGIN_M = 30
    /** jak długo feed milczy, „bieżące miejsce" znika */
    private const val STALE_MS = 10_800_000L
    /** ile musi potrwać pobyt poza okolicą miejsca, by uznać wyjazd */
    const val EXIT_MS = 180_000L

    private var cur: Int? = null
    private var outSince = 0L
    private var lastAt = 0L
    /** Ostatnie potwierdzone wyjście ze strefy (ms). */
    @Volatile
    var lastExitAt = 0L
        private set

    /** czas fixa, na którym ostatnio liczono stan */
    private var lastFixTime = 0L
    /** ostatni wynik decyzji (dla zdublowanych fixów) */
    private var lastResult: DocPlace? = null

    /** Karmi rozpoznanie fixem z [Location]; brak dokładności liczony jako 999 m. */
    fun feed(ctx: Context, l: Location): DocPlace? =
        feed(ctx, l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy else 999f, l.time)

    /** Karmi rozpoznanie surowym fixem; zwraca bieżące miejsce albo null. */
    @Synchronized
    fun feed(ctx: Context, lat: Double, lon: Double, acc: Float, fixTime: Long = 0L): DocPlace? {
        val now = System.currentTimeMillis()
        // ten sam fix podany ponownie: zwróć poprzedni wynik
        if (fixTime > 0L && fixTime == lastFixTime) return lastResult
        lastFixTime = fixTime

        // After more than STALE_MS (3 h) with no feed, the remembered place is dropped and the
        // next fix goes through the entry rules again.
        if (cur != null && now - lastAt > STALE_MS) { cur = null; outSince = 0L }
        lastAt = now
        val sites = DocPlaces.all(ctx)
        // Null when the remembered id is no longer among the places; the entry branch then
        // applies.
        var here = cur?.let { id -> sites.firstOrNull { it.id == id } }
        // kandydat do wjazdu: najpierw miejsca obejmujące fix, potem najbliższe
        val enterHit = if (acc <= ENTER_ACC) sites
            .filter { nearGate(it, lat, lon) }
            .minWithOrNull(compareBy<DocPlace>({ !it.contains(lat, lon) }, { it.distanceM(lat, lon) }))
            else null

        if (here == null) {
            // Entry needs accuracy of 50 m or better; a worse fix leaves no current place.
            cur = enterHit?.id; outSince = 0
            here = enterHit
        } else {
            val stay = nearGate(here, lat, lon)
            when {
                stay -> outSince = 0
                // niedokładny fix nie zmienia stanu wyjazdu
                acc > EXIT_ACC -> {}
                // A fix out of the gate but within a further 30 m still resets the exit timer, so
                // jitter at the edge does not start counting.
                near(here, lat, lon, gateExtraM(here) + EXIT_MARGIN_M) -> outSince = 0L
                else -> {
                    // outSince 0 means no exit is being timed; the first fix outside starts the
                    // clock.
                    if (outSince == 0L) outSince = now
                    // Exit needs 180 s of continuous accurate fixes outside. lastExitAt records
                    // when leaving began, and the place switches straight to a fresh entry
                    // candidate or null.
                    if (now - outSince >= EXIT_MS) {
                        lastExitAt = outSince
                        cur = enterHit?.id; outSince = 0
                        here = enterHit
                    }
                }
            }
        }
        lastResult = here
        return here
    }

    /** „Jestem u klienta": pobyt na miejscu przystanku od teraz, z przybyciem zgłoszonym do planu. */
    @Synchronized
    fun start(ctx: Context, stop: PlanStop) {
        cur = stop.placeId; outSince = 0L; lastAt = System.currentTimeMillis()
        lastResult = DocPlaces.byId(ctx, stop.placeId)
        PlanHooks.onEnter(ctx, stop.placeId)
    }

    /** bieżące miejsce (null = nie ten teren / stale / nie wiemy) */
    @Synchronized
    fun current(ctx: Context): DocPlace? {
        val id = cur ?: return null
        // Staleness is checked here without clearing cur; feed does the clearing.
        if (System.currentTimeMillis() - lastAt > STALE_MS) return null
        return DocPlaces.byId(ctx, id)
    }
}
