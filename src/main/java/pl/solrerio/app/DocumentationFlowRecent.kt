package pl.solrerio.app

import android.content.Context
import android.location.Location

/** Current position: the best recorded fix no older than 60 s, otherwise
 *  docLocation. */
internal suspend fun fetchRecentOrDocLocation(ctx: Context): Location? =
    RecentFixes.best(maxAgeMs = 60_000)?.first ?: docLocation(ctx)
