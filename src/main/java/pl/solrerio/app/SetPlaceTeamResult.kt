package pl.solrerio.app

import android.content.Context

// Ustawia drużynę punktu; `teamId` może być null.
internal suspend fun setPlaceTeamResult(context: Context, place: UserPlace, teamId: Int?): Result<Unit> = try {
    // A null teamId is passed through to Remote.setPlaceTeam unchanged.
    Remote.setPlaceTeam(context, place.id, teamId)
    Result.success(Unit)
} catch (e: Throwable) {
    Result.failure(e)
}
