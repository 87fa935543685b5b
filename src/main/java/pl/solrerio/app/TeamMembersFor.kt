package pl.solrerio.app

import android.content.Context

/** Członkowie zespołów, do których należy [me], poza nim samym i wyłączonymi
 *  kontami, bez powtórzeń, posortowani po nazwie; nieudane → pusta lista. */
internal suspend fun teamMembersFor(context: Context, me: Int): List<AdminTeamMember> {
    return runCatching {
        // Only teams containing me count; distinctBy keeps the first entry for a user who is in
        // several teams.
        Remote.adminTeams(context)
            .filter { t -> t.members.any { it.userId == me } }
            .flatMap { it.members }
            .filter { it.userId != me && !it.disabled }
            .distinctBy { it.userId }
            .sortedByPl { it.name }
    }.getOrDefault(emptyList())
}
