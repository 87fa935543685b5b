/*
 * Pairs a time in milliseconds with a speed in km/h.
 */
package pl.solrerio.app

data class SpeedPt(val tMs: Long, val kmh: Double)
