/*
 * Wraps the day-plan HTTP endpoints. Plan calls go through req, which sends an optional UTF-8 JSON
 * body via Api.request with a fresh Prefs, throws IOException on a non-2xx status, stores the raw
 * response with PlanCache.put and returns it parsed by parsePlan. The days and status calls skip
 * req because their responses are not a plan. They accept only 200 and leave the cache alone.
 */
package pl.solrerio.app

import android.content.Context
import java.io.IOException
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

// Operacje na planie dnia: każda odpowiedź endpointu zawiera cały plan, więc
// od razu zapisuje go w cache-u i zwraca sparsowany.
object PlanApi {

    /** Wysyła żądanie planu i zwraca zaktualizowany plan. */
    private fun req(ctx: Context, method: String, path: String, body: JSONObject?): DayPlan {
        val p = Prefs(ctx)
        val (code, txt) = Api.request(p, method, path, body?.toString()?.toByteArray(Charsets.UTF_8))
        // Both 200 and 201 count as success, so a 201 answer to adding a stop is still cached and
        // parsed as a plan.
        if (code !in 200..201) {
            // The error body may not be JSON. A parse failure becomes null, and a blank "error" is
            // skipped too, so the message falls back to text such as "HTTP 500".
            val e = runCatching { JSONObject(txt).optString("error") }.getOrNull()
            throw IOException(e?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        // Caching happens before parsing, so a body that parsePlan later rejects may already be
        // stored. When it stores the plan, PlanCache.put also calls PlanNotif.update and
        // AutoPin.sync.
        PlanCache.put(ctx, txt) // zapisywany tylko, gdy to plan na dziś
        return parsePlan(txt)
    }

    /** GET: plan dnia; vars=true — dołóż warianty tras. */
    fun get(ctx: Context, day: String, vars: Boolean = false): DayPlan =
        req(ctx, "GET", "/api/plan?day=$day" + if (vars) "&vars=1" else "", null)

    fun add(ctx: Context, day: String, placeId: Int): DayPlan =
        req(ctx, "POST", "/api/plan/stops",
            JSONObject().put("day", day).put("place_id", placeId))

    fun update(ctx: Context, id: Int, body: JSONObject): DayPlan =
        req(ctx, "POST", "/api/plan/stops/$id", body)

    fun delete(ctx: Context, id: Int): DayPlan =
        req(ctx, "DELETE", "/api/plan/stops/$id", null)

    /**
     * The ids are sent in the list's order. When depart is null, the key is left out of the body
     * rather than sent as JSON null.
     */
    fun order(ctx: Context, day: String, ids: List<Int>, depart: String? = null): DayPlan {
        val b = JSONObject().put("day", day).put("ids", JSONArray(ids))
        if (depart != null) b.put("depart", depart)
        return req(ctx, "POST", "/api/plan/order", b)
    }

    fun optimize(ctx: Context, day: String): DayPlan =
        req(ctx, "POST", "/api/plan/optimize", JSONObject().put("day", day))

    fun route(ctx: Context, day: String, route: String): DayPlan =
        req(ctx, "POST", "/api/plan/route", JSONObject().put("day", day).put("route", route))

    fun copy(ctx: Context, from: String, to: String): DayPlan =
        req(ctx, "POST", "/api/plan/copy", JSONObject().put("from", from).put("to", to))

    /** Dni z planem (od `from`) → pary (dzień, liczba postojów). */
    fun days(ctx: Context, from: String): List<Pair<String, Int>> {
        // Unlike req, any status other than 200 throws with only the code, and the server's error
        // text is not read.
        val (code, txt) = Api.request(Prefs(ctx), "GET", "/api/plan/days?from=$from", null)
        if (code != 200) throw IOException("HTTP $code")
        val arr = JSONArray(txt)
        // Each element becomes a pair. A missing "day" yields "" and a missing "stops" yields 0.
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            o.optString("day") to o.optInt("stops")
        }
    }

    /** Zmiana statusu postoju (POST /stops/<id>/status). */
    fun status(ctx: Context, id: Int, body: JSONObject) {
        // The response body is ignored and the cached plan is not updated by this call.
        val (code, _) = Api.request(Prefs(ctx), "POST", "/api/plan/stops/$id/status",
            body.toString().toByteArray(Charsets.UTF_8))
        if (code != 200) throw IOException("HTTP $code")
    }
}
