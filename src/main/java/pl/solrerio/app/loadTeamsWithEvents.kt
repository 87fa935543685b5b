package pl.solrerio.app

import android.content.Context

// Ładuje zespoły i do każdego dociąga ostatnie wydarzenia (do 20); gdy pobranie
// wydarzeń się nie uda, zespół dostaje pustą listę. Zwraca parę: (zespoły, mapa team_id → wydarzenia).
suspend fun loadTeamsWithEvents(ctx: Context): Result<Pair<List<TeamInfo>, Map<Int, List<TeamEvent>>>> = runCatching {
    // A failure loading teams fails the whole Result; only per-team event failures are swallowed.
    val teamList = loadTeams(ctx)
    val evMap = buildMap<Int, List<TeamEvent>> {
        // If a team id repeats, its last fetched list wins.
        teamList.forEach { t ->
            put(t.id, runCatching { TeamEvents.fetch(ctx, "team_id=${t.id}&limit=20").first }.getOrElse { emptyList() })
        }
    }
    teamList to evMap
}
