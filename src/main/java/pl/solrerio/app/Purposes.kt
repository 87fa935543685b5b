/*
 * Keeps the trip-purpose list as a JSON array string under "list" in the "purposes" shared
 * preferences, with each entry's "name" and local "used" count. refresh replaces the stored array
 * with the server's response body, at most once an hour unless forced. bump raises counts in
 * place, and all and top parse the stored array again on every call. A missing or unparsable value
 * reads as an empty list.
 */
package pl.solrerio.app

import android.content.Context

import org.json.JSONArray

/**
 * Lista celów wyjazdu pobierana z serwera, z lokalnym licznikiem użyć każdej nazwy.
 */
object Purposes {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("purposes", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Pair<String, Int>> {
        val arr = runCatching { JSONArray(sp(ctx).getString("list", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.optString("name") to o.optInt("used")
        }
    }

    /** Top N nazw wg liczby użyć; przy remisie decyduje kolejność na liście. */
    fun top(ctx: Context, n: Int): List<String> =
        all(ctx).withIndex().sortedWith(compareBy({ -it.value.second }, { it.index })).take(n).map { it.value.first }

    fun refresh(ctx: Context, force: Boolean = false) {
        val last = sp(ctx).getLong("at", 0)
        // The "at" timestamp is written only after a 200 response, so a failed request is retried
        // on the next call rather than waiting an hour.
        if (!force && System.currentTimeMillis() - last < 3_600_000L) return // cache 1 h
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/purposes", null)
        if (code == 200) sp(ctx).edit().putString("list", body).putLong("at", System.currentTimeMillis()).apply()
    }

    fun bump(ctx: Context, name: String) {
        val arr = runCatching { JSONArray(sp(ctx).getString("list", "[]")) }.getOrDefault(JSONArray())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The match ignores case, and every matching entry is incremented, not just the first.
            if (o.optString("name").equals(name, ignoreCase = true))
                o.put("used", o.optInt("used") + 1)
        }
        // The array is written back even when no name matched.
        sp(ctx).edit().putString("list", arr.toString()).apply()
    }
}
