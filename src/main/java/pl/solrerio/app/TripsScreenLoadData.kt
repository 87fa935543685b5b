package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the local recorded sessions + the setup (off the main thread). */
internal suspend fun loadTripsData(db: Db, ctx: Context): Pair<List<SessionRow>, Setup> =
    withContext(Dispatchers.IO) {
        // Both the database and setup reads run on the IO dispatcher, never the caller's thread.
        db.recentSessions(200) to Setup.read(ctx)
    }
