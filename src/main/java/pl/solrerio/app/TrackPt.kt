package pl.solrerio.app

/** Punkt śladu: czas, szerokość, długość. */
data class TrackPt(val t: Double, val lat: Double, val lon: Double)
