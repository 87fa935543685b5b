package pl.solrerio.app

import android.content.Context

/** Sets the trip's archive flag to the opposite of [value] via [Remote.archive];
 *  a failure is returned instead of thrown. */
@Suppress("TooGenericExceptionCaught")
fun setArchivedNegated(context: Context, row: TripRow, value: Boolean): Result<Unit> =
    try {
        Remote.archive(context, row.id, archived = !value)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
