/*
 * Suspending wrapper that fetches the changelog text through Remote, which may be null.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadChangelog(ctx: Context): String? = Remote.changelog(ctx)
