package pl.solrerio.app

import android.location.Location

/**
 * Keeps the last 30 GPS fixes in memory and picks the best current position from them.
 */
object RecentFixes {
    private val fixes = ArrayDeque<Location>()

    @Synchronized
    fun add(l: Location) {
        // A copy is stored, so later changes to the caller's object do not alter the history.
        fixes.addLast(Location(l))
        while (fixes.size > 30) fixes.removeFirst()
    }

    /**
     * Returns (location, accuracy) from the recent fixes: when moving, the last fix;
     * when stationary, a weighted average of the most accurate fixes.
     */
    @Synchronized
    fun best(maxAgeMs: Long = 15_000): Pair<Location, Float>? {
        val now = System.currentTimeMillis()
        // Only fresh, precise fixes (<50 m) — a single bad fix would otherwise skew the average.
        val w = fixes.filter { now - it.time < maxAgeMs && it.hasAccuracy() && it.accuracy < 50f }
        if (w.isEmpty()) return null
        val motion = w.last()
        // Location speed is in m/s, so 2 means about 7.2 km/h; above that the latest fix is
        // returned as is.
        if (motion.hasSpeed() && motion.speed > 2f) return motion to motion.accuracy
        val minAcc = w.minOf { it.accuracy }
        // Weighted average in 1/accuracy²: more trust for more accurate ones (not flat mean,
        // which would drag position toward outliers).
        var wSum = 0.0; var lat = 0.0; var lon = 0.0
        // Only fixes close to the best are kept: with a best of 10 m, up to 15 m. Weights are then
        // 0.01 and about 0.0044.
        for (l in w.filter { it.accuracy <= minAcc * 1.5f }) {
            val wi = 1.0 / (l.accuracy * l.accuracy)
            wSum += wi; lat += l.latitude * wi; lon += l.longitude * wi
        }
        // Time and other fields come from the newest fix; the reported accuracy is the best one,
        // not an average.
        val out = Location(motion).apply { latitude = lat / wSum; longitude = lon / wSum }
        return out to minAcc
    }
}
