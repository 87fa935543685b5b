package pl.solrerio.app

import android.content.Context

/** Deletes the trip on the server if it is there, then drops the local session. */
internal suspend fun deleteTrip(row: TripRow, ctx: Context, db: Db): Result<Unit> =
    runCatching {
        // If the server delete throws, the local session is kept.
        if (row.onServer) Remote.delete(ctx, row.id)
        db.deleteSession(row.id)
    }
