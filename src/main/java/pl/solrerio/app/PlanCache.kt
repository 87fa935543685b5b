package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

// Lokalny cache dzisiejszego planu. Każdy udany odczyt/zapis planu przez
// sieć podaje tu najświeższą wersję.
object PlanCache {
    private const val NAME = "plan"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Dzisiejsza data wg czasu polskiego. */
    fun today(): String =
        LocalDate.now(ZoneId.of("Europe/Warsaw")).toString()

    /** Zapisuje surowe JSON-y planu; tylko plan na dzisiaj ma trafić do cache-u. */
    fun put(ctx: Context, body: String) {
        val day = runCatching { JSONObject(body).optString("day") }.getOrNull()
        // A body that isn't JSON gives a null day and is dropped. The notification and pin are
        // refreshed only when today's plan is stored.
        if (day != null && day == today()) {
            sp(ctx).edit().putString("today", body).putString("day", day).apply()
            PlanNotif.update(ctx)
            AutoPin.sync(ctx)
        }
    }

    /** Dzisiejszy plan z cache-u — null, gdy brak lub z innej daty. */
    fun today(ctx: Context): DayPlan? {
        val sp = sp(ctx)
        // Comparing against the current date makes yesterday's cache read as absent after
        // midnight.
        if (sp.getString("day", "") != today()) return null
        return runCatching { parsePlan(sp.getString("today", "") ?: "") }.getOrNull()
    }

    /** Pobiera dzisiejszy plan z sieci do cache-u; błędy są cicho ignorowane. */
    fun refresh(ctx: Context) {
        // The cache is filled by PlanApi.get itself, through put.
        runCatching { PlanApi.get(ctx, today()) }
    }

    /** Zapisuje lokalny znacznik `key`. */
    fun markLocal(ctx: Context, key: String) {
        sp(ctx).edit().putBoolean(key, true).apply()
    }

    fun isMarked(ctx: Context, key: String): Boolean =
        sp(ctx).getBoolean(key, false)
}
