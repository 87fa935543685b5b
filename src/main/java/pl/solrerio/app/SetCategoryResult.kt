/*
 * Sends one trip's category change and returns any thrown error as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun setCategoryResult(
    ctx: Context, row: TripRow, category: String
): Result<Unit> = runCatching { Remote.setCategory(ctx, row.id, category); Unit }
