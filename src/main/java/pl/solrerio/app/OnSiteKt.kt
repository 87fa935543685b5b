@file:JvmName("OnSiteKt")

package pl.solrerio.app

/** Czy fix mieści się w okolicy bramy miejsca (luz [gateExtraM]). */
internal fun nearGate(p: DocPlace, lat: Double, lon: Double): Boolean =
    near(p, lat, lon, gateExtraM(p))

/**
 * Czy fix mieści się w obrysie (z marginesem) albo w kole miejsca powiększonym
 * o [extraM], lub w jego strefie.
 */
internal fun near(p: DocPlace, lat: Double, lon: Double, extraM: Int): Boolean {
    val ring = p.ring
    // A ring with fewer than 3 points is ignored and the circle of radiusM is used instead.
    return (if (ring != null && ring.size >= 3) ringCovers(ring, lat, lon, p.marginM + extraM)
    else p.distanceM(lat, lon) <= p.radiusM + extraM) || p.inZone(lat, lon, extraM)
}

/** Luz bramy: przy obrysie pomniejszony o margines obrysu (nie mniej niż 0), bez obrysu pełny. */
internal fun gateExtraM(p: DocPlace): Int {
    val ring = p.ring
    // With a ring, marginM plus the gate slack equals max(60, marginM): marginM 20 gives slack 40,
    // marginM 80 gives 0.
    return if (ring != null && ring.size >= 3) (OnSite.GATE_MARGIN_M - p.marginM).coerceAtLeast(0)
    else OnSite.GATE_MARGIN_M
}
