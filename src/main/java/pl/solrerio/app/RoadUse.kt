/*
 * Immutable pair of a road ref string and its km figure, compared by value.
 */
package pl.solrerio.app

data class RoadUse(val ref: String, val km: Double)
