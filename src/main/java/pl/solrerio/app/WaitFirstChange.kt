/*
 * Waits for changes through Api.waitChanges, always passing -1 as the version.
 */
package pl.solrerio.app

fun WaitFirstChange(prefs: Prefs): Long? = Api.waitChanges(prefs, -1L)
