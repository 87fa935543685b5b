package pl.solrerio.app

import android.content.Context

/**
 * Members of [Updater] that Api and UpdateNotify call, copied unchanged from Updater.kt while that
 * file is out of the build (it needs TrackingService, AppUpdate and UpdateReceiver). When Updater.kt
 * joins the build, this file is deleted.
 */
object Updater {
    fun currentCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    fun currentName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    /**
     * Anything else, including an empty or missing field, becomes "quiet".
     */
    fun level(v: String): String = when (v) { "normal", "important" -> v; else -> "quiet" }
}
