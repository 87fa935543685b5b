package pl.solrerio.app

import android.content.Context

/** Runs [block] with [context], packaging any throwable into a failed [Result]. */
internal fun runBlock(block: (Context) -> Unit, context: Context): Result<Unit> =
    try { Result.success(block(context)) } catch (t: Throwable) { Result.failure(t) }
