package pl.solrerio.app

import android.content.Context

/** Reguły drużyn, błędy zwracane w Result */
fun teamEventsCheck(ctx: Context): Result<Unit> = runCatching { TeamEvents.check(ctx) }
