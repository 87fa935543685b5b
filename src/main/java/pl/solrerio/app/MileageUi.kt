/*
 * A singleton of mutable mileage settings shared across the process; source starts as gps and fill
 * as true.
 */
package pl.solrerio.app

object MileageUi {
    var month = ""; var plate = ""; var source = "gps"
    var label = ""; var fill = true
}
