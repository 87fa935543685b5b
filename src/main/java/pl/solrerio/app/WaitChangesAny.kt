/*
 * Passes version -1 to Api.waitChanges; teamEventsPoll uses the result as its starting version.
 */
package pl.solrerio.app

suspend fun waitChangesAny(prefs: Prefs): Long? = Api.waitChanges(prefs, -1)
