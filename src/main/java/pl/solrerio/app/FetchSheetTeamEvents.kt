package pl.solrerio.app

import android.content.Context

// Ostatnie zdarzenia drużyny (limit 20). Przy błędzie pusta lista.
internal suspend fun fetchSheetTeamEvents(context: Context, teamId: Int): List<TeamEvent> = try {
    // Failures return the same empty list as a team with no events.
    TeamEvents
        .fetch(context, "team_id=$teamId&limit=20")
        .first
} catch (e: Throwable) {
    emptyList()
}
