/*
 * Finds the team to offer in a stop's share dialog. That is the stop's own team when it has one,
 * otherwise a merge of every team the user me belongs to. Any exception while fetching or matching
 * yields null.
 */
package pl.solrerio.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class PlanShareDialogLookup(
    private val ctx: Context,
    private val stop: PlanStop,
    private val me: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): AdminTeam? {
        return runCatching {
            val all = Remote.adminTeams(ctx)
            if (stop.teamId != null) {
                // Yields null when the stop's team is not among the fetched teams.
                all.firstOrNull { it.id == stop.teamId }
            } else {
                // For example, me 1 in team A (members 1, 2) and team B (1, 3) gives a copy of A
                // with members 1, 2, 3; distinctBy keeps the first entry per userId, and no
                // matching team gives null.
                val mine = all.filter { t -> t.members.any { it.userId == me } }
                mine.firstOrNull()?.let { first ->
                    first.copy(members = mine.flatMap { it.members }.distinctBy { it.userId })
                }
            }
        }.getOrNull()
    }
}
