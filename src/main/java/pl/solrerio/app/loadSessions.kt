/*
 * Fetches sessions through Remote and returns any thrown exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun loadSessions(context: Context): Result<List<RemoteSession>> = runCatching {
    Remote.sessions(context, null, null, null, 5000, true)
}
