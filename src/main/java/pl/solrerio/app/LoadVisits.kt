/*
 * Fetches a place's ten most recent visits from the API into PlaceVisit records, keeping each
 * place's list in memory for five minutes, and formats timestamps as short local-time labels.
 */
package pl.solrerio.app

import android.content.Context
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException

/**
 * Keyed by place id; each entry holds the fetch time in epoch ms and the parsed list.
 */
private val visitCache = LinkedHashMap<Int, Pair<Long, List<PlaceVisit>>>()

// Ostatnie wizyty miejsca (GET /api/places/{id}/visits). Cache 5min.
@Throws(IOException::class, JSONException::class)
internal fun loadVisits(ctx: Context, id: Int): List<PlaceVisit> {
    val now = System.currentTimeMillis()
    // A list fetched four minutes ago is returned as is; one five minutes old is refetched.
    visitCache[id]?.takeIf { now - it.first < 5 * 60_000L }?.second?.let { return it }
    val (code, body) = Api.request(Prefs(ctx), "GET", "/api/places/$id/visits?limit=10", null)
    if (code != 200) throw IOException("HTTP $code")
    val arr = JSONArray(body)
    // Blank or literal "null" timestamps yield null instead of reaching the parser.
    fun ms(s: String?) = s?.takeIf { it.isNotBlank() && it != "null" }?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
    val out: MutableList<PlaceVisit> = ArrayList(arr.length())
    for (i in 0 until arr.length()) {
        val v = arr.getJSONObject(i)
        // A missing "at" becomes 0, and a JSON-null or blank purpose becomes null.
        out.add(PlaceVisit(v.optString("user"), v.optBoolean("me"), ms(v.optString("at")) ?: 0L, if (v.isNull("left_at")) null else ms(v.optString("left_at")), if (v.isNull("purpose")) null else v.optString("purpose").takeIf { it.isNotBlank() }))
    }
    visitCache[id] = System.currentTimeMillis() to out
    return out
}

internal fun whenTxt(ms: Long): String {
    val zone = ZoneId.systemDefault()
    val z = Instant.ofEpochMilli(ms).atZone(zone)
    val today = LocalDate.now(zone)
    // Older dates fall back to day.month, so 3 March at 9:05 gives "3.03 9:05".
    val day = when (z.toLocalDate()) {
        today -> "dziś"
        today.minusDays(1) -> "wczoraj"
        else -> "%d.%02d".format(z.dayOfMonth, z.monthValue)
    }
    return "$day %d:%02d".format(z.hour, z.minute)
}
