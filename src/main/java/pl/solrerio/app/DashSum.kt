/*
 * Aggregated kilometres and trip counts split into business and private, plus integer businessPct.
 */
package pl.solrerio.app

data class DashSum(val km: Double, val businessKm: Double, val privateKm: Double, val trips: Int, val businessTrips: Int, val businessPct: Int)
