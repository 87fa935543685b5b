package pl.solrerio.app

import android.content.Context

// Aktywni czlonkowie zespolow, do ktorych nalezy uzytkownik (bez niego samego), bez duplikatow.
suspend fun loadNoteEditMembers(context: Context, me: Int): List<AdminTeamMember>? = runCatching {
    val teams = Remote.adminTeams(context).filter { team ->
        team.members.any { it.userId == me }
    }
    // A member shared across teams appears once, keeping the first entry; any failure returns
    // null.
    teams
        .flatMap { team -> team.members }
        .filter { member -> member.userId != me && !member.disabled }
        .distinctBy { it.userId }
        .sortedByPl { it.name }
}.getOrNull()
