/*
 * Keeps a maintenance window in private preferences: fromJson turns minutes left into an absolute
 * end time plus reason, or clears both; until, active and untilText all read that end time,
 * treating a past one as none.
 */
package pl.solrerio.app

import android.content.Context
import org.json.JSONObject

/** Stan konserwacji zapisany w SharedPreferences: koniec i powód. */
object Maint {
    private const val KEY_UNTIL = "maint_until"
    private const val KEY_REASON = "maint_reason"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("maint", Context.MODE_PRIVATE)

    fun until(ctx: Context): Long {
        val u = sp(ctx).getLong(KEY_UNTIL, 0)
        // A stored end that has already passed yields 0L, so active() turns false without removing
        // the key.
        return if (u > System.currentTimeMillis()) u else 0L
    }

    fun active(ctx: Context) = until(ctx) > 0L

    fun reason(ctx: Context) = sp(ctx).getString(KEY_REASON, "") ?: ""

    /** null albo left_min <= 0 czyści stan. */
    fun fromJson(ctx: Context, o: JSONObject?) {
        if (o == null) { clear(ctx); return }
        val left = o.optInt("left_min", 0)
        if (left > 0)
            // left * 60_000L widens to Long, so for example 90 minutes adds 5,400,000 ms without
            // Int overflow.
            sp(ctx).edit()
                .putLong(KEY_UNTIL, System.currentTimeMillis() + left * 60_000L)
                .putString(KEY_REASON, o.optString("reason"))
                .apply()
        else clear(ctx)
    }

    fun clear(ctx: Context) {
        sp(ctx).edit().remove(KEY_UNTIL).remove(KEY_REASON).apply()
    }

    /** Godzina końca konserwacji jako "HH:mm", albo pusty napis. */
    fun untilText(ctx: Context): String {
        val u = until(ctx)
        if (u == 0L) return ""
        return MAINT_HM_FMT.format(
            java.time.Instant.ofEpochMilli(u).atZone(java.time.ZoneId.systemDefault()))
    }
}
