/*
 * Fetches admin teams on the IO dispatcher, wrapping any thrown exception in a failed Result
 * instead of rethrowing it.
 */
package pl.solrerio.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdminTeamsLoad(private val ctx: Context) {
    suspend operator fun invoke(): Result<List<AdminTeam>> = withContext(Dispatchers.IO) {
        runCatching { Remote.adminTeams(ctx) }
    }
}
