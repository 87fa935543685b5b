package pl.solrerio.app

/**
 * Linijka czasu/dystansu na linii trasy: skumulowany dystans zbudowany
 * z kolejnych punktów trasy, pozwala w obie strony tłumaczyć czas na
 * dystans i odwrotnie.
 */
class TrackRuler(track: List<TrackPt>) {
    /**
     * Scaled by 1000 to match the millisecond arguments of distAt and timeAt.
     */
    private val t: DoubleArray = DoubleArray(track.size) { track[it].t * 1000.0 }
    private val d: DoubleArray = DoubleArray(track.size).also { arr ->
        for (i in 1 until track.size)
            // Running sum, so d[0] stays 0.
            arr[i] = arr[i - 1] + hav(track[i - 1], track[i])
    }

    /** Czy jest dość punktów (co najmniej dwa), żeby tłumaczyć czas↔dystans. */
    val ok: Boolean = track.size > 1

    /** Dystans [m] od startu w chwili [ms]; interpolowany liniowo między próbkami. */
    fun distAt(ms: Long): Double? = interpX(t, d, ms.toDouble())

    /** Czas [ms] dla dystansu [m] od startu; interpolowany liniowo między próbkami. */
    fun timeAt(m: Double): Long? = interpX(d, t, m)?.toLong()

    /** y = f(x) liniowo między sąsiadującymi próbkami; `null`, gdy próbek
     *  jest mniej niż dwie, a poza zakresem wartość skrajna. */
    private fun interpX(xs: DoubleArray, ys: DoubleArray, x: Double): Double? {
        if (xs.size < 2) return null
        if (x <= xs.first()) return ys.first()
        if (x >= xs.last()) return ys.last()
        var lo = 0; var hi = xs.lastIndex
        // Finds the first index with xs[i] >= x; needs xs sorted ascending.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (xs[mid] < x) lo = mid + 1 else hi = mid }
        val i1 = lo.coerceAtLeast(1)
        val dx = xs[i1] - xs[i1 - 1]
        // Repeated x values would divide by zero; take the later sample.
        if (dx <= 0.0) return ys[i1]
        // E.g. xs 100 and 200 with x = 130 gives f = 0.3.
        val f = (x - xs[i1 - 1]) / dx
        return ys[i1 - 1] + f * (ys[i1] - ys[i1 - 1])
    }
}
