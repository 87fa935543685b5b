package pl.solrerio.app

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Czy punkt leży w wielokącie [ring] (punkty [lon, lat]) albo najwyżej [marginM] m od jego krawędzi.
 * Odległość liczona w lokalnym rzucie równoodległościowym wokół punktu.
 */
fun ringCovers(ring: List<DoubleArray>, lat: Double, lon: Double, marginM: Int): Boolean {
    var inside = false; var j = ring.size - 1
    for (i in ring.indices) {
        val (xi, yi) = ring[i]; val (xj, yj) = ring[j]
        if (((yi > lat) != (yj > lat)) && (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)) inside = !inside
        j = i
    }
    if (inside || marginM <= 0) return inside
    val mLat = 111_320.0
    val mLon = 111_320.0 * cos(Math.toRadians(lat))
    // Odcinki w metrach względem punktu (punkt = początek układu).
    return ring.indices.any { i ->
        val a = ring[i]; val b = ring[(i + 1) % ring.size]
        val ax = (a[0] - lon) * mLon; val ay = (a[1] - lat) * mLat
        val bx = (b[0] - lon) * mLon; val by = (b[1] - lat) * mLat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
        hypot(ax + t * dx, ay + t * dy) <= marginM
    }
}
