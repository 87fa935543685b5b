/*
 * Immutable value holding a route's key, name, km and min figures.
 */
package pl.solrerio.app

data class PlanRoute(val key: String, val name: String, val km: Double, val min: Double)
