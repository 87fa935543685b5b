/*
 * Wraps Updater.check so any thrown exception becomes a null result.
 */
package pl.solrerio.app

import android.content.Context

fun updaterCheck(ctx: Context): AppUpdate? = runCatching { Updater.check(ctx) }.getOrNull()
