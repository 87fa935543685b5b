/*
 * Loads the dashboard with one GET request and turns the JSON reply into a DashData model. The
 * response code is checked first. Any code other than 200 becomes an IOException carrying the
 * server's "error" text, or "HTTP <code>" when there is none. The body is then parsed section by
 * section: totals through the local sum helper, week days, places, an optional plan with its
 * stops, and an optional device list. Missing keys fall back to zeros, empty strings, null or
 * empty lists instead of failing, and the odometer flag is also saved into Prefs.
 */
package pl.solrerio.app

import android.content.Context
import java.io.IOException
import org.json.JSONObject

/**
 * Warstwa sieciowa dashboardu: GET /api/dashboard → [DashData].
 * Auth (przez Api), wywołanie i parsing JSON do modelu.
 */
object DashApi {

    /** Pobiera i parsuje dashboard. Rzuca IOException, gdy serwer nie odpowie kodem 200. */
    fun load(ctx: Context): DashData {
        val prefs = Prefs(ctx)
        val (code, body) = Api.request(prefs, "GET", "/api/dashboard", null)
        // If the error body is not JSON, runCatching yields null, so a blank or missing message
        // falls back to text such as "HTTP 500".
        if (code != 200) throw IOException(runCatching { JSONObject(body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        // Only reached on code 200. A body that is not JSON throws JSONException here, not
        // IOException.
        val j = JSONObject(body)

        // A missing section gives an all-zero DashSum, so today, week and month are never null.
        fun sum(o: JSONObject?) = DashSum(
            km = o?.optDouble("km", 0.0) ?: 0.0,
            businessKm = o?.optDouble("business_km", 0.0) ?: 0.0,
            privateKm = o?.optDouble("private_km", 0.0) ?: 0.0,
            trips = o?.optInt("trips") ?: 0,
            businessTrips = o?.optInt("business_trips") ?: 0,
            businessPct = o?.optInt("business_pct") ?: 0,
        )

        // Kept as a nullable object because it feeds both sum() and the drive, onsite and
        // longest-place fields.
        val today = j.optJSONObject("today")
        // A missing "week_days" gives an empty list. Each element must be an object, or
        // getJSONObject throws.
        val days = j.optJSONArray("week_days")?.let { a ->
            (0 until a.length()).map {
                a.getJSONObject(it).let { d ->
                    DashDay(
                        dow = d.optString("dow"),
                        businessKm = d.optDouble("business_km", 0.0),
                        privateKm = d.optDouble("private_km", 0.0),
                        today = d.optBoolean("today"),
                        future = d.optBoolean("future"),
                    )
                }
            }
        } ?: emptyList()

        val places = j.optJSONArray("places")?.let { a ->
            (0 until a.length()).map {
                // Each place becomes a name-to-visits pair, and a missing visit count becomes 0.
                a.getJSONObject(it).let { p -> p.optString("name") to p.optInt("visits") }
            }
        } ?: emptyList()

        val planJ = j.optJSONObject("plan")
        // plan stays null when the key is absent. A missing "stops" array gives length 0, so sa!!
        // is only reached when sa is non-null.
        val plan = planJ?.let { p ->
            val sa = p.optJSONArray("stops")
            val stops = (0 until (sa?.length() ?: 0)).map { i ->
                sa!!.getJSONObject(i).let { s ->
                    DashStop(
                        name = s.optString("name"),
                        status = s.optString("status"),
                        arrive = s.optString("arrive").ifBlank { null },
                        legKm = s.optDouble("leg_km", 0.0),
                        purpose = s.optString("purpose"),
                        lat = s.optDouble("lat", 0.0),
                        lon = s.optDouble("lon", 0.0),
                    )
                }
            }
            DashPlan(
                total = p.optInt("total"),
                done = p.optInt("done"),
                backKm = p.optDouble("back_km", 0.0),
                ret = p.optString("return").ifBlank { null },
                stops = stops,
            )
        }

        // Unlike days and places, devices stays null when the key is absent, so callers can tell a
        // missing list from an empty one.
        val devices = j.optJSONArray("devices")?.let { a ->
            (0 until a.length()).map {
                a.getJSONObject(it).let { d ->
                    DashDevice(
                        name = d.optString("name"),
                        device = d.optString("device"),
                        me = d.optBoolean("me"),
                        // Domyślnie 1, gdy serwer nie podał pola "level".
                        level = d.optInt("level", 1),
                        // Brak pola "recording" → false.
                        recording = d.optBoolean("recording"),
                        // Brak pola / null → null = "—".
                        latencyMs = if (d.has("latency_ms") && !d.isNull("latency_ms"))
                            d.optInt("latency_ms") else null,
                        queue = d.optInt("queue"),
                        // Tylko gdy pole JEST i jest false — brak pola nie oznacza ograniczenia.
                        batteryLimited = d.has("battery_unrestricted")
                            && !d.optBoolean("battery_unrestricted", true),
                        seen = d.optString("seen").ifBlank { null },
                        version = d.optString("app_version"),
                        outdated = d.optBoolean("outdated"),
                        // Pusty tekst, jeśli serwer nie podał ver_tag.
                        verTag = d.optString("ver_tag"),
                    )
                }
            }
        }

        val prefs2 = Prefs(ctx)
        val odometer = j.optBoolean("odometer")
        // Written before the return, so the flag is stored even if the caller drops the result.
        prefs2.odoFromHa = odometer
        // Top-level extras default to 0 or an empty string when absent, matching the DashData
        // defaults.
        return DashData(
            now = j.optString("now"),
            today = sum(today),
            driveMin = today?.optInt("drive_min") ?: 0,
            onsiteMin = today?.optInt("onsite_min") ?: 0,
            longestPlace = today?.optString("longest_place") ?: "",
            week = sum(j.optJSONObject("week")),
            days = days,
            month = sum(j.optJSONObject("month")),
            monthName = j.optString("month_name"),
            places = places,
            plan = plan,
            devices = devices,
            odometer = odometer,
            typicalKm = j.optDouble("typical_km", 0.0),
            typicalDays = j.optInt("typical_days", 0),
            prevMonthKm = j.optDouble("prev_month_km", 0.0),
            prevMonthTo = j.optString("prev_month_to"),
            monthProjKm = j.optDouble("month_proj_km", 0.0),
        )
    }
}
