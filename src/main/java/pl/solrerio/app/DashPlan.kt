/*
 * Immutable plan summary: total and done counts, backKm, nullable ret, and its DashStop list.
 */
package pl.solrerio.app

data class DashPlan(val total: Int, val done: Int, val backKm: Double, val ret: String?, val stops: List<DashStop>)
