/*
 * Immutable per-weekday record of business and private kilometres, flagged today or future.
 */
package pl.solrerio.app

data class DashDay(val dow: String, val businessKm: Double, val privateKm: Double, val today: Boolean, val future: Boolean)
