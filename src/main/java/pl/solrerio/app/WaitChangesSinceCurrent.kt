/*
 * Waits for changes through Api.waitChanges, reading the version from the lambda at call time.
 */
package pl.solrerio.app

fun WaitChangesSince(
  prefs: Prefs,
  version: () -> Long,
): Long? = Api.waitChanges(prefs, version())
