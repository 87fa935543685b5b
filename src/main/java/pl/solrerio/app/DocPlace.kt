package pl.solrerio.app

import android.location.Location

/** Znane miejsce: okrąg (środek + [radiusM]) albo wielokąt [ring] z marginesem [marginM],
 *  plus opcjonalna strefa [zone]. */
class DocPlace(
    val id: Int, val name: String, val lat: Double, val lon: Double,
    val radiusM: Int, val ring: List<DoubleArray>?,
    val teamId: Int? = null, val teamName: String? = null,
    val kind: String = "", val marginM: Int = 0,
    val zone: List<DoubleArray>? = null,
) {
    /** Punkt w wielokącie (z marginesem) lub w promieniu, albo w strefie. */
    fun contains(lat: Double, lon: Double): Boolean =
        (if (ring != null && ring.size >= 3) ringCovers(ring, lat, lon, marginM)
         else distanceM(lat, lon) <= radiusM) || inZone(lat, lon)

    /** Punkt w strefie [zone] (co najmniej 3 wierzchołki), poszerzonej o [extraM]. */
    fun inZone(lat: Double, lon: Double, extraM: Int = 0): Boolean =
        zone?.takeIf { it.size >= 3 }?.let { ringCovers(it, lat, lon, extraM) } == true

    /**
     * Measured in metres from the centre point, never from the ring or zone; also used to rank
     * overlapping places.
     */
    fun distanceM(lat: Double, lon: Double): Float {
        // distanceBetween writes the distance into index 0, so one slot is enough.
        val res = FloatArray(1)
        Location.distanceBetween(this.lat, this.lon, lat, lon, res)
        return res[0]
    }
}
