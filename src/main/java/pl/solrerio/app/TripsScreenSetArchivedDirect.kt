/*
 * Sets the archive flag to exactly value through Remote.archive, returning any thrown error as a
 * failed Result.
 */
package pl.solrerio.app

import android.content.Context

@Suppress("TooGenericExceptionCaught")
fun setArchivedDirect(context: Context, row: TripRow, value: Boolean): Result<Unit> =
    try {
        Remote.archive(context, row.id, archived = value)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
