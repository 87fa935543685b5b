package pl.solrerio.app

import android.location.Location
import kotlin.math.cos

/** Czy punkt leży w obrysie miejsca (z marginesem), a bez obrysu – w jego promieniu; albo w strefie. */
fun covers(p: UserPlace, lat: Double, lon: Double): Boolean {
    val ring = p.area
    val d = FloatArray(1).also { Location.distanceBetween(p.lat, p.lon, lat, lon, it) }[0]
    return (if (ring != null && ring.size >= 3) ringCovers(ring, lat, lon, p.marginM) else d <= p.radiusM) ||
        p.zone?.takeIf { it.size >= 3 }?.let { ringCovers(it, lat, lon, 0) } == true
}

/** Kwadrat 5×5 m wokół punktu: zamknięty pierścień [lon, lat]. */
fun squareRing(lat: Double, lon: Double): List<DoubleArray> {
    val dLat = 2.5 / 111_320.0
    val dLon = 2.5 / (111_320.0 * cos(Math.toRadians(lat)))
    return listOf(
        doubleArrayOf(lon - dLon, lat - dLat), doubleArrayOf(lon + dLon, lat - dLat),
        doubleArrayOf(lon + dLon, lat + dLat), doubleArrayOf(lon - dLon, lat + dLat),
        doubleArrayOf(lon - dLon, lat - dLat),
    )
}
