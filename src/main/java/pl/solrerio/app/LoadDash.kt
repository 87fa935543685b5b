/*
 * Wraps DashApi.load so any thrown exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

suspend fun loadDash(context: Context): Result<DashData> = runCatching { DashApi.load(context) }
