/*
 * Sorts mileage rows by distance, largest first, using GPS kilometres when the odometer value is
 * missing.
 */
package pl.solrerio.app

class MileageRowOdoComparator : Comparator<MileageRow> { override fun compare(a: MileageRow, b: MileageRow) = compareValues(b.odoKm ?: b.gpsKm, a.odoKm ?: a.gpsKm) }
