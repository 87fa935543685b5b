/*
 * Team server stand-in, mileage endpoints (see TeamServer.kt): the mileage log of a month
 * (/api/mileage), built from the stored trips (DataRoutes.trips) with their odometer readings,
 * categories and plates (set through TripRoutes), joining and unjoining its rows
 * (/api/mileage/join), the month calendar of kilometres (/api/calendar), the visit purposes with
 * their use counts (/api/purposes, from TripRoutes.visits) and the account's cars
 * (/api/vehicles: plates, the first one the main car, and the off-days-private flag).
 */
package pl.solrerio.stub

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** The cars of one account. */
class Vehicles {
    var plates: List<String> = emptyList()
    var offdayPrivate = true
    fun toJson(): JSONObject = JSONObject().put("plates", JSONArray(plates)).put("offday_private", offdayPrivate)
}

object MileageRoutes {
    private val ZONE = ZoneId.of("Europe/Warsaw")
    private val HM = DateTimeFormatter.ofPattern("HH:mm")

    /** Cars by user id. */
    fun vehicles(s: TeamServer) = s.state("vehicles") { HashMap<Int, Vehicles>() }
    /** Joined rows: user id → ids of trips joined with the trip after them. */
    fun joins(s: TeamServer) = s.state("mileageJoins") { HashMap<Int, MutableSet<String>>() }

    fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate()

    /** The user's trips of [month] (all months when null) for [plate] ("" = main car) and [category] ("" = all), oldest first. */
    fun trips(s: TeamServer, userId: Int, month: YearMonth?, plate: String?, category: String, source: String?): List<Trip> {
        val main = synchronized(vehicles(s)) { vehicles(s)[userId]?.plates?.firstOrNull() }
        val all = DataRoutes.trips(s).let { t -> synchronized(t) { t.values.filter { it.userId == userId && !it.archived } } }
        return all.filter { month == null || YearMonth.from(day(it.startedAt)) == month }
            .filter { plate == null || (if (plate.isBlank() || plate == main) it.plate == null || it.plate == main else it.plate == plate) }
            .filter { category.isBlank() || category == "all" || it.category == category }
            .filter { source == null || source == "all" || it.source == source }
            .sortedBy { it.startedAt }
    }

    /**
     * Rows of the log: one a trip, joined trips as one row. With [fill], a missing start reading is
     * the previous row's end ("prev") and a missing end is the start plus the GPS km ("gps").
     */
    fun rows(trips: List<Trip>, joined: Set<String>, fill: Boolean): List<JSONObject> {
        val groups = mutableListOf<MutableList<Trip>>()
        trips.forEach { t ->
            val last = groups.lastOrNull()
            if (last != null && last.last().id in joined && day(last.last().startedAt) == day(t.startedAt)) last += t else groups += mutableListOf(t)
        }
        var prevEnd: Double? = null
        return groups.map { g ->
            val first = g.first(); val end = g.last()
            val gpsKm = g.sumOf { it.distanceM } / 1000
            var startSrc = if (first.odoStart != null) "manual" else ""
            var endSrc = if (end.odoEnd != null) "manual" else ""
            var odoStart = first.odoStart
            var odoEnd = end.odoEnd
            if (fill && odoStart == null && prevEnd != null) { odoStart = prevEnd; startSrc = "prev" }
            if (fill && odoEnd == null && odoStart != null) { odoEnd = odoStart + gpsKm; endSrc = "gps" }
            prevEnd = odoEnd
            val places = listOf(first.startPlace.orEmpty()) + g.map { it.endPlace.orEmpty() }
            JSONObject().put("id", first.id).put("last_id", end.id).put("ids", JSONArray(g.map { it.id }))
                .put("segments", g.size).put("date", day(first.startedAt).toString())
                .put("start_time", HM.format(Instant.ofEpochMilli(first.startedAt).atZone(ZONE)))
                .put("end_time", HM.format(Instant.ofEpochMilli(end.endedAt).atZone(ZONE)))
                .put("from", places.first()).put("to", places.last()).put("source", first.source)
                .put("category", first.category)
                .put("odo_start", odoStart ?: JSONObject.NULL).put("odo_end", odoEnd ?: JSONObject.NULL)
                .put("odo_km", if (odoStart != null && odoEnd != null) odoEnd - odoStart else JSONObject.NULL)
                .put("gps_km", gpsKm).put("odo_start_src", startSrc).put("odo_end_src", endSrc)
                .put("route", if (g.size > 1) places.filter { it.isNotBlank() }.joinToString(" → ") else "")
                .put("legs", g.size).put("joins", JSONArray(g.dropLast(1).map { it.id }))
        }
    }

    fun routes(s: TeamServer) {
        fun cars(r: Req) = synchronized(vehicles(s)) { vehicles(s).getOrPut(r.me.id) { Vehicles() } }

        s.get("/api/mileage") { r ->
            val month = runCatching { YearMonth.parse(r.query["month"]) }.getOrElse { return@get r.error(400, "zły miesiąc") }
            val plate = r.query["plate"].orEmpty()
            val plates = cars(r).plates
            val joined = synchronized(joins(s)) { joins(s)[r.me.id].orEmpty().toSet() }
            val rows = rows(trips(s, r.me.id, month, plate, r.query["category"].orEmpty(), r.query["source"]), joined, r.query["fill"] == "1")
            fun d(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getDouble(k)
            val real = rows.filter { d(it, "odo_km") != null && it.getString("odo_start_src") != "gps" && it.getString("odo_end_src") != "gps" }
            val months = trips(s, r.me.id, null, plate, "", null).map { YearMonth.from(day(it.startedAt)).toString() }
            r.ok(JSONObject().put("month", month.toString()).put("rows", JSONArray(rows))
                .put("odo_km", rows.sumOf { d(it, "odo_km") ?: 0.0 }).put("gps_km", rows.sumOf { it.getDouble("gps_km") })
                .put("odo_missing", rows.count { d(it, "odo_km") == null })
                .put("odo_estimated", rows.count { it.getString("odo_start_src") == "gps" || it.getString("odo_end_src") == "gps" })
                .put("odo_first", rows.firstOrNull()?.opt("odo_start") ?: JSONObject.NULL)
                .put("odo_last", rows.lastOrNull()?.opt("odo_end") ?: JSONObject.NULL)
                .put("ha_enabled", false).put("cmp_odo_km", real.sumOf { d(it, "odo_km")!! })
                .put("cmp_gps_km", real.sumOf { it.getDouble("gps_km") }).put("cmp_rows", real.size)
                .put("plate", plate).put("plates", JSONArray(plates))
                .put("is_main", plate.isBlank() || plate == plates.firstOrNull())
                .put("first_month", months.minOrNull() ?: JSONObject.NULL).put("last_month", months.maxOrNull() ?: JSONObject.NULL))
        }

        // Łączy przejazd [id] z następnym w jeden wiersz; undo rozłącza.
        s.post("/api/mileage/join") { r ->
            val o = r.json()
            val id = o.getString("id")
            val mine = DataRoutes.trips(s).let { t -> synchronized(t) { t[id]?.userId == r.me.id } }
            if (!mine) return@post r.error(404, "nie ma takiego przejazdu")
            synchronized(joins(s)) { joins(s).getOrPut(r.me.id) { mutableSetOf() }.let { if (o.optBoolean("undo")) it -= id else it += id } }
            s.bump()
            r.ok()
        }

        s.get("/api/calendar") { r ->
            val month = runCatching { YearMonth.parse(r.query["month"]) }.getOrElse { return@get r.error(400, "zły miesiąc") }
            val byDay = trips(s, r.me.id, month, null, r.query["category"].orEmpty(), r.query["source"]).groupBy { day(it.startedAt) }
            val days = byDay.map { (d, ts) ->
                fun km(c: String?) = ts.filter { c == null || it.category == c }.sumOf { it.distanceM } / 1000
                JSONObject().put("day", d.toString()).put("km", km(null)).put("trips", ts.size)
                    .put("drive_s", ts.sumOf { (it.endedAt - it.startedAt) / 1000 })
                    .put("business_km", km("business")).put("private_km", km("private"))
            }
            r.ok(JSONObject().put("month", month.toString()).put("days", JSONArray(days))
                .put("total_km", days.sumOf { it.getDouble("km") }).put("trips", days.sumOf { it.getInt("trips") })
                .put("days_driven", days.size).put("max_km", days.maxOfOrNull { it.getDouble("km") } ?: 0.0))
        }

        // Cele wizyt konta z liczbą użyć (każdy cel z zapisanych wizyt), najczęstsze najpierw.
        s.get("/api/purposes") { r ->
            val used = TripRoutes.visits(s).let { v -> synchronized(v) { v.filter { it.userId == r.me.id } } }
                .flatMap { it.purpose.split(", ") }.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
            r.ok(JSONArray(used.entries.sortedByDescending { it.value }.map { JSONObject().put("name", it.key).put("used", it.value) }))
        }

        s.get("/api/vehicles") { r -> r.ok(cars(r).toJson()) }
        s.post("/api/vehicles") { r ->
            val o = r.json()
            val v = cars(r)
            o.optJSONArray("plates")?.let { a ->
                val list = (0 until a.length()).map { a.getString(it).trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
                if (list.any { it.length > 15 }) return@post r.error(400, "za długi numer")
                v.plates = list
            }
            if (o.has("offday_private")) v.offdayPrivate = o.getBoolean("offday_private")
            s.bump()
            r.ok(v.toJson())
        }
    }
}
