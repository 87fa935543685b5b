/*
 * teamEventsPoll passes its last seen v here; a null reply makes it wait 15s.
 */
package pl.solrerio.app

suspend fun waitChangesSince(prefs: Prefs, v: Long): Long? = Api.waitChanges(prefs, v)
