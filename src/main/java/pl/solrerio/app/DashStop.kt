/*
 * One stop's name, status, nullable arrive value, leg kilometres, purpose and coordinates.
 */
package pl.solrerio.app

data class DashStop(val name: String, val status: String, val arrive: String?, val legKm: Double, val purpose: String, val lat: Double, val lon: Double)
