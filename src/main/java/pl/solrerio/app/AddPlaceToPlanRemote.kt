/*
 * Adds the place to today's plan; any exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun addPlaceToPlanRemote(context: Context, place: UserPlace): Result<DayPlan> =
    runCatching { PlanApi.add(context, PlanCache.today(), place.id) }
