/*
 * Runs Remote.mileageJoin and returns any thrown exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun joinMileage(ctx: Context, head: String, undo: Boolean): Result<Unit> = runCatching { Remote.mileageJoin(ctx, head, undo) }
