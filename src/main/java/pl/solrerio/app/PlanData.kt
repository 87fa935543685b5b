/*
 * Turns a plan JSON response into a DayPlan. parsePlanBase reads the stops, their partners and the
 * day totals. parsePlan then parses the same text again and copies in the departure flags, route
 * variants and chosen route. Timestamps go through iso into epoch milliseconds, and optText maps
 * JSON null or blank text to null, so absent optional values become null rather than "" or 0.
 * Missing arrays count as empty. Invalid JSON, a missing stop "id" or a missing "place_id" throws.
 */
package pl.solrerio.app

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Format godziny "HH:mm". */
internal val PLAN_NOTIF_HM: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

/** ISO-8601 → epoch-millis; null przy błędzie. */
private fun iso(s: String?): Long? {
    // Blank input and the literal text "null" both count as absent.
    if (s.isNullOrBlank() || s == "null") return null
    // OffsetDateTime needs a zone offset, so a timestamp without one yields null instead of
    // throwing.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
}

/** Tekst z JSON-a: null dla JSON null i pustego tekstu. */
private fun JSONObject.optText(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** Pełny plan dnia: pola bazowe + warianty tras i wybrana trasa. */
fun parsePlan(body: String): DayPlan {
    // The body is parsed twice, here and on the next line. Invalid JSON throws from parsePlanBase
    // first.
    val base = parsePlanBase(body)
    val o = JSONObject(body)
    val arr = o.optJSONArray("routes") ?: JSONArray()
    val autoDep = o.optBoolean("depart_auto")
    // A missing or empty "depart_for" becomes null.
    val departFor = o.optString("depart_for").takeIf { it.isNotBlank() }
    val routes = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            // A route without "km" or "min" gets 0.0 for that value.
            add(PlanRoute(r.optString("key"), r.optString("name"),
                r.optDouble("km", 0.0), r.optDouble("min", 0.0)))
        }
    }
    // "fast" is used both when "pick" is missing and when it is an empty string.
    val pick = o.optString("pick", "fast").takeIf { it.isNotBlank() } ?: "fast"
    // copy keeps the stops and totals from base and replaces only these four fields.
    return base.copy(departAuto = autoDep, departFor = departFor, routes = routes, pick = pick)
}

/** Parsowanie podstawowych pól planu dnia: postoje z partnerami i sumy. */
private fun parsePlanBase(body: String): DayPlan {
    val o = JSONObject(body)
    val sa = o.optJSONArray("stops") ?: JSONArray()
    val stops = buildList(sa.length()) {
        for (i in 0 until sa.length()) {
            val s = sa.getJSONObject(i)
            val pa = s.optJSONArray("partners") ?: JSONArray()
            val partners = buildList(pa.length()) {
                for (j in 0 until pa.length()) {
                    val p = pa.getJSONObject(j)
                    add(PlanPartner(
                        userId = p.optInt("user_id"), name = p.optString("name"),
                        eta = iso(p.optText("eta")), live = p.optBoolean("live"),
                        arrivedAt = iso(p.optText("arrived_at")),
                    ))
                }
            }
            // getInt makes "id" and "place_id" mandatory, and one missing stop field fails the
            // whole plan. Other fields have defaults; for example, stayMin is 60 without
            // "stay_min". teamId is null when "team_id" is JSON null or absent, because isNull
            // covers both cases. Every stop's date comes from the top-level "day" and is null if
            // that is not an ISO date.
            add(PlanStop(
                id = s.getInt("id"), placeId = s.getInt("place_id"),
                name = s.optString("name"), kind = s.optString("kind"),
                lat = s.optDouble("lat"), lon = s.optDouble("lon"),
                fixed = s.optText("fixed_time"), stayMin = s.optInt("stay_min", 60),
                purpose = s.optString("purpose"),
                teamId = if (s.isNull("team_id")) null else s.optInt("team_id"),
                visitedAt = iso(s.optText("visited_at")), arrivedAt = iso(s.optText("arrived_at")),
                arrive = iso(s.optText("arrive")), leave = iso(s.optText("leave")),
                waitMin = s.optDouble("wait_min", 0.0), late = s.optBoolean("late"),
                legKm = s.optDouble("leg_km", 0.0), legMin = s.optDouble("leg_min", 0.0),
                partners = partners,
                visitId = s.optInt("visit_id"), outcome = s.optString("outcome"),
                pauseAfterMin = s.optDouble("pause_after_min", 0.0), source = s.optString("source"),
                date = runCatching { LocalDate.parse(o.optString("day")) }.getOrNull(),
            ))
        }
    }
    // depart falls back to "08:00". homeName is null when there is no "home" object, and returnAt
    // is read from the "return" key.
    return DayPlan(
        day = o.optString("day"),
        depart = o.optString("depart", "08:00"),
        homeName = o.optJSONObject("home")?.optString("name"),
        stops = stops,
        backKm = o.optDouble("back_km", 0.0),
        backMin = o.optDouble("back_min", 0.0),
        totalKm = o.optDouble("total_km", 0.0),
        totalMin = o.optDouble("total_min", 0.0),
        returnAt = iso(o.optText("return")),
        routeError = o.optText("route_error"),
    )
}
