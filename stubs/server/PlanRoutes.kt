/*
 * Team server stand-in, day plan endpoints (see TeamServer.kt): each account's plan of a day made of
 * stops at the places it sees, with the base (its "home" place), the departure (a time, or "auto":
 * early enough for the first stop with a fixed time), road legs computed as /api/route does
 * (1.3 × the straight line at 60 km/h, or the "short" variant), arrival, waiting, leaving and the way
 * back, the order (as sent, or by road distance from the base), copying from another day, the days
 * that have a plan, statuses (arrived, visited, live ETA) and stops shared with teammates, who then
 * have the stop in their own plan and see each other as partners. Every change raises the change
 * revision; sharing adds a "plan" event to the team's log. Data under state key "plan" ([data]).
 */
package pl.solrerio.stub

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object PlanRoutes {
    class Stop(val id: Int, val user: Int, val day: String, val placeId: Int, var name: String, var kind: String, var lat: Double, var lon: Double) {
        var pos = 0
        var fixed: String? = null
        var stayMin = 60
        var purpose = ""
        var teamId: Int? = null
        var visitedAt: Long? = null
        var arrivedAt: Long? = null
        var eta: Long? = null
        var live = false
        var outcome = ""
        var pauseAfterMin = 0.0
        /** Stops of one group (shared with each other) are partners. */
        var group: Int? = null
    }
    /** A day's settings of one account: departure ("HH:MM", or computed when [auto]) and the route variant. */
    class Day(val user: Int, val day: String) {
        var depart = "08:00"
        var auto = false
        var pick = "fast"
    }
    /** Route variants: key, name, road length per straight-line km, speed in km/h. */
    class Variant(val key: String, val name: String, val factor: Double, val kmh: Double)
    val VARIANTS = listOf(Variant("fast", "Najszybsza", 1.3, 60.0), Variant("short", "Najkrótsza", 1.2, 45.0))

    class Data {
        val stops = mutableListOf<Stop>()
        val days = mutableListOf<Day>()
        var nextId = 1
        fun day(user: Int, day: String) = days.firstOrNull { it.user == user && it.day == day } ?: Day(user, day).also { days += it }
        fun of(user: Int, day: String) = stops.filter { it.user == user && it.day == day }.sortedBy { it.pos }
    }

    fun data(s: TeamServer) = s.state("plan") { Data() }
    private val WAW = ZoneId.of("Europe/Warsaw")

    fun routes(s: TeamServer) {
        val d = data(s)
        fun <T> on(r: Req, h: Data.() -> T): T = synchronized(d) { d.h() }
        fun changed(r: Req, day: String) = on(r) { s.bump(); r.ok(plan(s, r.me, day, false)) }
        fun Req.own(): Stop? = d.stops.firstOrNull { it.id == params["id"]?.toIntOrNull() && it.user == me.id }
        val bad = { r: Req -> r.error(400, "zły dzień") }
        val missing = { r: Req -> r.error(404, "nie ma takiego przystanku") }

        s.get("/api/plan") { r ->
            val day = r.query["day"]?.takeIf { isDay(it) } ?: return@get bad(r)
            on(r) { r.ok(plan(s, r.me, day, r.query["vars"] == "1")) }
        }
        s.post("/api/plan/stops") { r ->
            val o = r.json(); val day = o.optString("day")
            if (!isDay(day)) return@post bad(r)
            val p = visiblePlaces(s, r.me).firstOrNull { it.id == o.optInt("place_id") } ?: return@post r.error(404, "nie ma takiej lokalizacji")
            on(r) { if (of(r.me.id, day).none { it.placeId == p.id }) add(r.me.id, day, p); null }
            changed(r, day)
        }
        s.post("/api/plan/stops/{id}") { r ->
            val o = r.json()
            val st = on(r) { r.own()?.also { edit(s, r.me, it, o) } } ?: return@post missing(r)
            changed(r, st.day)
        }
        s.delete("/api/plan/stops/{id}") { r ->
            val st = on(r) { r.own()?.also { stops.remove(it) } } ?: return@delete missing(r)
            changed(r, st.day)
        }
        s.post("/api/plan/stops/{id}/status") { r ->
            val o = r.json()
            on(r) {
                val st = r.own() ?: return@on missing(r)
                val now = System.currentTimeMillis()
                if (o.optBoolean("arrived")) st.arrivedAt = st.arrivedAt ?: now
                if (o.optBoolean("visited")) { st.visitedAt = now; st.arrivedAt = st.arrivedAt ?: now }
                if (o.has("eta")) { st.eta = TeamServer.ms(o.getString("eta")); st.live = o.optBoolean("live") }
                s.bump(); r.ok()
            }
        }
        s.post("/api/plan/order") { r ->
            val o = r.json(); val day = o.optString("day")
            if (!isDay(day)) return@post bad(r)
            on(r) {
                val ids = o.optJSONArray("ids") ?: JSONArray()
                val order = List(ids.length()) { ids.getInt(it) }
                of(r.me.id, day).sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                    .forEachIndexed { i, st -> st.pos = i }
                val dp = o.optString("depart")
                if (dp == "auto") day(r.me.id, day).auto = true
                else if (dp.isNotEmpty()) day(r.me.id, day).apply { depart = LocalTime.parse(dp).toString(); auto = false }
                null
            }
            changed(r, day)
        }
        s.post("/api/plan/optimize") { r ->
            val day = r.json().optString("day")
            if (!isDay(day)) return@post bad(r)
            on(r) {
                val home = home(s, r.me)
                // po drogach od bazy: najbliższe najpierw
                of(r.me.id, day).sortedBy { if (home == null) 0.0 else PlacesRoutes.metres(home.lat, home.lon, it.lat, it.lon) }
                    .forEachIndexed { i, st -> st.pos = i }
                null
            }
            changed(r, day)
        }
        s.post("/api/plan/route") { r ->
            val o = r.json(); val day = o.optString("day")
            if (!isDay(day)) return@post bad(r)
            if (VARIANTS.none { it.key == o.optString("route") }) return@post r.error(400, "nie ma takiej trasy")
            on(r) { day(r.me.id, day).pick = o.getString("route"); null }
            changed(r, day)
        }
        s.post("/api/plan/copy") { r ->
            val o = r.json(); val from = o.optString("from"); val to = o.optString("to")
            if (!isDay(from) || !isDay(to)) return@post bad(r)
            on(r) {
                val have = of(r.me.id, to).map { it.placeId }.toSet()
                for (src in of(r.me.id, from).filter { it.placeId !in have }) add(r.me.id, to, null, src).apply {
                    fixed = src.fixed; stayMin = src.stayMin; purpose = src.purpose; pauseAfterMin = src.pauseAfterMin
                }
                null
            }
            changed(r, to)
        }
        s.get("/api/plan/days") { r ->
            val from = r.query["from"]?.takeIf { isDay(it) } ?: return@get bad(r)
            on(r) {
                r.ok(JSONArray(stops.filter { it.user == r.me.id && it.day >= from }.groupBy { it.day }.toSortedMap()
                    .map { (day, list) -> JSONObject().put("day", day).put("stops", list.size) }))
            }
        }
    }

    private fun isDay(s: String) = runCatching { LocalDate.parse(s) }.isSuccess

    private fun visiblePlaces(s: TeamServer, u: User): List<PlacesRoutes.Place> {
        val places = PlacesRoutes.data(s)
        val who = PlacesRoutes.Who(u.id, u.name, PlacesRoutes.teams(s).filter { u.id in it.members })
        return synchronized(places) { with(PlacesRoutes) { places.visible(who) } }
    }

    /** The base of an account's plan: its "home" place. */
    private fun home(s: TeamServer, u: User) = visiblePlaces(s, u).firstOrNull { it.kind == "home" && it.owner == u.id }

    private fun Data.add(user: Int, day: String, p: PlacesRoutes.Place?, src: Stop? = null): Stop {
        val st = if (p != null) Stop(nextId++, user, day, p.id, p.name, p.kind, p.lat, p.lon)
            else Stop(nextId++, user, day, src!!.placeId, src.name, src.kind, src.lat, src.lon)
        st.pos = (of(user, day).maxOfOrNull { it.pos } ?: -1) + 1
        stops += st
        return st
    }

    /** Purpose, fixed time, stay, outcome, pause; "shared_with" puts the stop in those teammates' plans as partners. */
    private fun Data.edit(s: TeamServer, me: User, st: Stop, o: JSONObject) {
        if (o.has("purpose")) st.purpose = o.optString("purpose")
        if (o.has("fixed_time")) st.fixed = if (o.isNull("fixed_time")) null else LocalTime.parse(o.getString("fixed_time")).toString()
        if (o.has("stay_min")) st.stayMin = o.getInt("stay_min").coerceAtLeast(0)
        if (o.has("outcome")) st.outcome = o.optString("outcome")
        if (o.has("pause_after_min")) st.pauseAfterMin = o.getDouble("pause_after_min")
        val with = o.optJSONArray("shared_with") ?: return
        val ids = List(with.length()) { with.getInt(it) }.filter { it != me.id }.toSet()
        val team = if (o.isNull("team_id")) null else o.optInt("team_id").takeIf { it > 0 }
        val group = st.group ?: st.id
        stops.filter { it.group == group && it.user != me.id && it.user !in ids }.forEach { it.group = null; it.teamId = null }
        st.group = if (ids.isEmpty()) null else group
        st.teamId = if (ids.isEmpty()) null else team
        for (uid in ids) {
            val theirs = of(uid, st.day).firstOrNull { it.placeId == st.placeId } ?: add(uid, st.day, null, st)
            if (theirs.group == group) continue
            theirs.group = group; theirs.teamId = team
            if (team != null) AdminRoutes.event(s, team, me.id, st.name, "plan",
                JSONObject().put("text", "wspólny przystanek w planie ${st.day}").put("day", st.day))
        }
    }

    private fun at(day: String, hm: String) = LocalDate.parse(day).atTime(LocalTime.parse(hm)).atZone(WAW).toInstant().toEpochMilli()
    private fun hm(ms: Long) = java.time.Instant.ofEpochMilli(ms).atZone(WAW).toLocalTime().withSecond(0).withNano(0).toString()

    /** The whole plan of [day] as the app reads it, with times along the picked route. */
    fun plan(s: TeamServer, u: User, day: String, vars: Boolean): JSONObject {
        val d = data(s)
        val set = d.days.firstOrNull { it.user == u.id && it.day == day } ?: Day(u.id, day)
        val v = VARIANTS.first { it.key == set.pick }
        val home = home(s, u)
        val list = d.of(u.id, day)
        fun legKm(aLat: Double, aLon: Double, b: Stop) = PlacesRoutes.metres(aLat, aLon, b.lat, b.lon) / 1000 * v.factor
        val legs = list.mapIndexed { i, st ->
            val prev = if (i > 0) list[i - 1] else null
            when {
                prev != null -> legKm(prev.lat, prev.lon, st)
                home != null -> legKm(home.lat, home.lon, st)
                else -> 0.0
            }
        }
        fun min(km: Double) = km / v.kmh * 60
        // "auto": wyjazd tak, żeby zdążyć na pierwszą stałą godzinę
        var depart = at(day, set.depart)
        var departFor: String? = null
        if (set.auto) list.indexOfFirst { it.fixed != null }.takeIf { it >= 0 }?.let { f ->
            val before = (0..f).sumOf { min(legs[it]) } + (0 until f).sumOf { list[it].stayMin + list[it].pauseAfterMin }
            depart = at(day, list[f].fixed!!) - (before * 60_000).toLong()
            departFor = list[f].fixed
        }
        var t = depart
        val stops = JSONArray()
        list.forEachIndexed { i, st ->
            val arrive = t + (min(legs[i]) * 60_000).toLong()
            val fixedAt = st.fixed?.let { at(day, it) }
            val wait = if (fixedAt != null && fixedAt > arrive) (fixedAt - arrive) / 60_000.0 else 0.0
            val leave = arrive + ((wait + st.stayMin) * 60_000).toLong()
            t = leave + (st.pauseAfterMin * 60_000).toLong()
            val partners = if (st.group == null) emptyList() else d.stops.filter { it.group == st.group && it.user != u.id }
            stops.put(JSONObject().put("id", st.id).put("place_id", st.placeId).put("name", st.name).put("kind", st.kind)
                .put("lat", st.lat).put("lon", st.lon).put("fixed_time", st.fixed ?: JSONObject.NULL).put("stay_min", st.stayMin)
                .put("purpose", st.purpose).put("team_id", st.teamId ?: JSONObject.NULL)
                .put("visited_at", st.visitedAt?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                .put("arrived_at", st.arrivedAt?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                .put("arrive", TeamServer.iso(arrive)).put("leave", TeamServer.iso(leave)).put("wait_min", wait)
                .put("late", fixedAt != null && arrive > fixedAt).put("leg_km", legs[i]).put("leg_min", min(legs[i]))
                .put("outcome", st.outcome).put("pause_after_min", st.pauseAfterMin)
                .put("partners", JSONArray(partners.map { pa ->
                    val pu = synchronized(s.users) { s.users.firstOrNull { it.id == pa.user } }
                    JSONObject().put("user_id", pa.user).put("name", pu?.name ?: "")
                        .put("eta", pa.eta?.let { TeamServer.iso(it) } ?: JSONObject.NULL).put("live", pa.live)
                        .put("arrived_at", pa.arrivedAt?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                })))
        }
        val last = list.lastOrNull()
        val backKm = if (last != null && home != null) PlacesRoutes.metres(last.lat, last.lon, home.lat, home.lon) / 1000 * v.factor else 0.0
        return JSONObject().put("day", day).put("depart", hm(depart)).put("depart_auto", set.auto)
            .put("depart_for", departFor ?: JSONObject.NULL)
            .put("home", home?.let { JSONObject().put("name", it.name) } ?: JSONObject.NULL)
            .put("stops", stops).put("back_km", backKm).put("back_min", min(backKm))
            .put("total_km", legs.sum() + backKm).put("total_min", legs.sumOf { min(it) } + min(backKm))
            .put("return", if (last != null) TeamServer.iso(t + (min(backKm) * 60_000).toLong()) else JSONObject.NULL)
            .put("route_error", if (home == null && list.isNotEmpty()) "brak bazy (miejsca „dom”) – odcinki od pierwszego obiektu" else JSONObject.NULL)
            .put("routes", JSONArray(if (!vars) emptyList() else VARIANTS.map { va ->
                val km = legs.sum() / v.factor * va.factor + backKm / v.factor * va.factor
                JSONObject().put("key", va.key).put("name", va.name).put("km", km).put("min", km / va.kmh * 60)
            }))
            .put("pick", set.pick)
    }
}
