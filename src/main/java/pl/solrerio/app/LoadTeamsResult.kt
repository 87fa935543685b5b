/*
 * Wraps loadTeams so any thrown exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

suspend fun loadTeamsResult(context: Context): Result<List<TeamInfo>> = runCatching { loadTeams(context) }
