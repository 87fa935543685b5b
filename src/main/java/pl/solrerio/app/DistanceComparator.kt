package pl.solrerio.app

import android.location.Location

// porownuje dwa miejsca wzgledem "tu" - sortowanie listy miejsc po odleglosci.
internal class DistanceComparator(private val here: Location) : Comparator<UserPlace> {
    /**
     * nearer place sorts first; equal distances give 0, keeping original order.
     */
    override fun compare(a: UserPlace, b: UserPlace): Int =
        compareValues(distanceTo(here, a.lat, a.lon), distanceTo(here, b.lat, b.lon))
}
