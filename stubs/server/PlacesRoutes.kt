/*
 * Team server stand-in, places endpoints (see TeamServer.kt):
 * places with their outlines and the off-road metres of the trips there (Trip.offroadM),
 * categories and kind colours, sharing with teams and team places
 * (their changes go to the team activity log, AdminRoutes.event, and the team hub lists them), the
 * places' part of an admin's transfer (AdminRoutes.movers),
 * GeoJSON export and import, and the geo helpers the app asks for, each computed from the data held
 * here: weather from the weather records, elevation from the height samples, the road route from the
 * coordinates, OSM areas and land parcels from the stored outlines, visits from the recorded stays.
 */
package pl.solrerio.stub

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object PlacesRoutes {
    /** Who asks, with the teams they belong to. */
    class Who(val id: Int, val name: String, val teams: List<Team>) {
        fun admins(t: Team) = t.members.filterValues { it == "admin" }.keys
    }

    class Place(
        val id: Int, var owner: Int, var ownerName: String, var name: String, var kind: String,
        var lat: Double, var lon: Double, var radiusM: Int,
    ) {
        var marginM = 0
        var area: List<DoubleArray>? = null
        var stayFrom: String? = null
        var stayTo: String? = null
        var note = ""
        var categoryId: Int? = null
        var color = ""
        var readOnly = false
        var teamId: Int? = null
        var teamBy: String? = null
        var shareTo: List<Int> = emptyList()
        var noShare = false
        /** Who last changed it for its team (a team event), and when. */
        var editedBy: String? = null
        var editedAt = System.currentTimeMillis()
    }
    /** A team event of a change, handed on to the team activity log when the call ends. */
    class News(val team: Int, val place: String, val kind: String, val info: JSONObject)
    class Category(val id: Int, val owner: Int, var name: String, var color: String, var kind: String)
    class Visit(val placeId: Int, val user: Int, val userName: String, val at: String, val leftAt: String?, val purpose: String?)
    /** Weather record for a point: current conditions and the hours after them, as GET /api/weather answers. */
    class WeatherRecord(val lat: Double, val lon: Double, val now: JSONObject)
    class Outline(val ring: List<DoubleArray>, val props: JSONObject)

    /** All data of this part on one server. */
    class Data {
        val places = mutableListOf<Place>()
        val categories = mutableListOf<Category>()
        val kindColors = mutableMapOf<Int, MutableMap<String, String>>()
        val visits = mutableListOf<Visit>()
        val weather = mutableListOf<WeatherRecord>()
        /** Height samples (lat, lon, metres above sea level). */
        val heights = mutableListOf<Triple<Double, Double, Double>>()
        val osmAreas = mutableListOf<Outline>()
        /** Land parcels: props teryt, parcel, region, commune, county. */
        val parcels = mutableListOf<Outline>()
        val news = mutableListOf<News>()
        var nextId = 1
    }

    fun data(s: TeamServer) = s.state("places") { Data() }
    /** The teams of AdminRoutes. */
    fun teams(s: TeamServer) = AdminRoutes.teams(s)

    private fun who(s: TeamServer, r: Req) = Who(r.me.id, r.me.name, teams(s).filter { r.me.id in it.members })

    fun routes(s: TeamServer) {
        val d = data(s)
        fun on(r: Req, h: Data.(Who) -> Resp): Resp = synchronized(d) {
            d.h(who(s, r)).also { d.news.forEach { AdminRoutes.event(s, it.team, r.me.id, it.place, it.kind, it.info) }; d.news.clear() }
        }
        fun <T> Req.place(w: Who, h: (Place) -> T): Any? = d.visible(w).firstOrNull { it.id == params["id"]?.toIntOrNull() }?.let(h)
        val missing = { r: Req -> r.error(404, "nie ma takiej lokalizacji") }

        s.get("/api/places") { r ->
            val trips = synchronized(DataRoutes.trips(s)) { DataRoutes.trips(s).values.toList() }   // before the places' lock, as the trip upload locks them
            on(r) { w -> r.ok(JSONArray(visible(w).map { p -> toJson(p, w).put("markers_todo", MarkerRoutes.todo(s, p, r.me))
                .put("offroad_m", trips.sumOf { t -> t.offroadM { lat, lon -> p.area?.let { inside(it, lat, lon) } ?: (metres(p.lat, p.lon, lat, lon) <= p.radiusM) } }) })) }
        }
        s.post("/api/places") { r -> on(r) { w -> create(w, r.json()).also { if (it.code == 200) s.bump() } } }
        s.post("/api/places/{id}") { r -> on(r) { w -> (r.place(w) { update(w, it, r.json()) } as Resp?)?.also { if (it.code == 200) s.bump() } ?: missing(r) } }
        s.delete("/api/places/{id}") { r -> on(r) { w ->
            r.place(w) { p -> if (!canChange(w, p)) r.error(403, "lokalizacja zablokowana") else {
                places.remove(p); p.teamId?.let { news(it, p, w, "deleted") }; s.bump(); r.ok() } } as Resp? ?: missing(r)
        } }
        s.post("/api/places/{id}/style") { r -> on(r) { w ->
            r.place(w) { p -> val o = r.json()
                p.categoryId = if (o.isNull("category_id")) null else o.optInt("category_id").takeIf { it > 0 }
                p.color = o.optString("color"); s.bump(); r.ok() } as Resp? ?: missing(r)
        } }
        s.get("/api/places/{id}/parcels") { r -> on(r) { w -> r.place(w) { r.ok(JSONArray(parcelsOf(it))) } as Resp? ?: missing(r) } }
        s.get("/api/places/{id}/visits") { r -> on(r) { w ->
            r.place(w) { p -> r.ok(JSONArray(visits.filter { it.placeId == p.id }.sortedByDescending { it.at }
                .take(r.query["limit"]?.toIntOrNull() ?: 10).map {
                    JSONObject().put("user", it.userName).put("me", it.user == w.id).put("at", it.at)
                        .put("left_at", it.leftAt ?: JSONObject.NULL).put("purpose", it.purpose ?: JSONObject.NULL)
                })) } as Resp? ?: missing(r)
        } }
        s.get("/api/place-share-targets") { r -> on(r) { w -> r.ok(JSONArray(w.teams.map { JSONObject().put("id", it.id).put("name", it.name) })) } }
        s.get("/api/places/export") { r -> on(r) { w -> export(w, r.query["team"]?.toIntOrNull()) } }
        s.post("/api/places/import") { r -> on(r) { w -> import(w, r.text, r.query).also { if (it.code == 200 && r.query["dry_run"] == null) s.bump() } } }

        s.get("/api/categories") { r -> on(r) { w -> r.ok(JSONObject()
            .put("categories", JSONArray(categories.filter { it.owner == w.id }.map { c ->
                JSONObject().put("id", c.id).put("name", c.name).put("color", c.color).put("kind", c.kind)
                    .put("places", places.count { it.categoryId == c.id }).put("mine", true)
            }))
            .put("kind_colors", JSONObject(kindColors[w.id].orEmpty() as Map<*, *>))) } }
        s.post("/api/categories") { r -> on(r) { w ->
            val o = r.json()
            if (o.optString("name").isBlank()) r.error(400, "brak nazwy") else {
                categories += Category(nextId++, w.id, o.optString("name").trim(), o.optString("color"), o.optString("kind", "place"))
                s.bump(); r.ok()
            }
        } }
        s.post("/api/categories/{id}") { r -> on(r) { w ->
            val c = categories.firstOrNull { it.id == r.params["id"]?.toIntOrNull() && it.owner == w.id }
            if (c == null) r.error(404, "nie ma takiej kategorii") else {
                val o = r.json(); c.name = o.optString("name", c.name); c.color = o.optString("color", c.color); c.kind = o.optString("kind", c.kind)
                s.bump(); r.ok()
            }
        } }
        s.delete("/api/categories/{id}") { r -> on(r) { w ->
            val c = categories.firstOrNull { it.id == r.params["id"]?.toIntOrNull() && it.owner == w.id }
            if (c == null) r.error(404, "nie ma takiej kategorii") else {
                categories.remove(c); places.filter { it.categoryId == c.id }.forEach { it.categoryId = null }
                s.bump(); r.ok()
            }
        } }

        // after /api/categories/{id}, so that it wins for "kinds"
        s.post("/api/categories/kinds") { r -> on(r) { w ->
            val o = r.json(); val mine = kindColors.getOrPut(w.id) { mutableMapOf() }
            o.keys().forEach { k -> o.optString(k).let { if (it.isBlank()) mine.remove(k) else mine[k] = it } }
            s.bump(); r.ok()
        } }

        s.get("/api/weather") { r -> on(r) { _ ->
            val lat = r.query["lat"]?.toDoubleOrNull(); val lon = r.query["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null) r.error(400, "brak punktu") else weatherAt(lat, lon)?.let { r.ok(it.now) } ?: r.error(503, "brak danych pogodowych")
        } }
        s.get("/api/weather/places") { r -> on(r) { w -> r.ok(JSONArray(visible(w).mapNotNull { p ->
            weatherAt(p.lat, p.lon)?.now?.let { n ->
                JSONObject().put("place_id", p.id).put("code", n.optInt("code")).put("is_day", n.optBoolean("is_day", true))
                    .put("storm", n.optJSONObject("storm")?.optInt("level") ?: 0)
            }
        })) } }
        s.get("/api/elevation") { r -> on(r) { _ ->
            heightAt(r.query["lat"]?.toDoubleOrNull() ?: 0.0, r.query["lon"]?.toDoubleOrNull() ?: 0.0)
                ?.let { r.ok(JSONObject().put("m", it)) } ?: r.error(503, "brak danych wysokości")
        } }
        s.get("/api/route") { r ->
            val f = r.query["from"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            val t = r.query["to"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            if (f?.size != 2 || t?.size != 2) r.error(400, "zły punkt trasy") else {
                // po drogach ≈ 1,3 × w linii prostej, 60 km/h
                val km = metres(f[0], f[1], t[0], t[1]) / 1000 * 1.3
                r.ok(JSONObject().put("km", km).put("min", km))
            }
        }
        // Przekazanie konta: jego lokalizacje (z jego zadaniami na wybranych), przy obiektach zespołu – autorstwo.
        AdminRoutes.movers(s) += AdminRoutes.Mover({ from -> synchronized(d) { d.places.filter { it.owner == from }.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind).put("team", p.teamId != null)
                .put("team_name", teams(s).firstOrNull { it.id == p.teamId }?.name ?: JSONObject.NULL)
                .put("tasks", MarkerRoutes.count(s, from) { MarkerRoutes.placeOf(it, listOf(p)) != null })
        } } }) { from, to, ids ->
            val name = s.users.first { it.id == to }.name
            synchronized(d) {
                val moved = d.places.filter { it.owner == from && (ids == null || it.id in ids) }
                moved.forEach { it.owner = to; it.ownerName = name }
                val tasks = if (ids == null) 0 else MarkerRoutes.move(s, from, to) { MarkerRoutes.placeOf(it, moved) != null }
                mapOf("places" to moved.count { it.teamId == null }, "team_places" to moved.count { it.teamId != null }, "tasks" to tasks)
            }
        }
        // Centrum zespołu: jego obiekty, kto je dodał i kto ostatnio zmienił.
        AdminRoutes.hubFields(s) += { t, o -> o.put("places", JSONArray(synchronized(d) { d.places.filter { it.teamId == t.id }.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind).put("lat", p.lat).put("lon", p.lon)
                .put("created_by", p.ownerName).put("updated_by", p.editedBy ?: JSONObject.NULL).put("updated_at", TeamServer.iso(p.editedAt))
        } })) }

        s.get("/api/osm-area") { r -> on(r) { _ ->
            val lat = r.query["lat"]?.toDoubleOrNull() ?: 0.0; val lon = r.query["lon"]?.toDoubleOrNull() ?: 0.0
            osmAreas.firstOrNull { inside(it.ring, lat, lon) }?.let { a ->
                r.ok(JSONObject().put("ring", ringJson(a.ring)).put("name", a.props.opt("name") ?: JSONObject.NULL).put("area_m2", areaM2(a.ring)))
            } ?: r.error(404, "brak obszaru")
        } }
    }

    /** The places [u] sees, as GET /api/places lists them. */
    fun seenBy(s: TeamServer, u: User) = data(s).let { d -> synchronized(d) { d.visible(Who(u.id, u.name, teams(s).filter { u.id in it.members })) } }

    /** Own places, team places of my teams and places shared with my teams. */
    fun Data.visible(who: Who): List<Place> {
        val mine = who.teams.map { it.id }.toSet()
        return places.filter { p ->
            p.owner == who.id || p.teamId in mine || (!p.noShare && p.shareTo.any { it in mine })
        }
    }

    private fun Data.teamAdmin(who: Who, p: Place) = who.teams.any { it.id == p.teamId && who.id in who.admins(it) }
    private fun Data.canChange(who: Who, p: Place) = p.owner == who.id || teamAdmin(who, p) || !p.readOnly

    /** A team event of [who]'s change of [p] in [team]. */
    private fun Data.news(team: Int, p: Place, who: Who, kind: String, info: JSONObject = JSONObject()) {
        news += News(team, p.name, kind, info)
        p.editedBy = who.name; p.editedAt = System.currentTimeMillis()
    }

    private fun Data.create(who: Who, o: JSONObject): Resp {
        if (o.optString("name").isBlank()) return err(400, "brak nazwy")
        if (!o.has("lat") || !o.has("lon")) return err(400, "brak położenia")
        val teamId = if (o.has("team_id") && !o.isNull("team_id")) o.getInt("team_id") else null
        if (teamId != null && who.teams.none { it.id == teamId }) return err(403, "nie należysz do tego zespołu")
        val p = Place(nextId++, who.id, who.name, o.getString("name").trim(), o.optString("kind", "place"),
            o.getDouble("lat"), o.getDouble("lon"), o.optInt("radius_m", 300).coerceAtLeast(2))
        set(p, o)
        p.teamId = teamId; p.teamBy = teamId?.let { who.name }
        if (o.optBoolean("share")) p.shareTo = o.optJSONArray("share_to")?.let { a -> List(a.length()) { a.getInt(it) } }.orEmpty()
        o.optString("color").takeIf { it.isNotBlank() }?.let { p.color = it }
        if (o.has("category_id")) p.categoryId = o.optInt("category_id").takeIf { it > 0 }
        places += p
        teamId?.let { news(it, p, who, "shared") }
        return ok(JSONObject().put("id", p.id))
    }

    private fun Data.set(p: Place, o: JSONObject) {
        if (o.has("name")) p.name = o.getString("name").trim()
        if (o.has("kind")) p.kind = o.getString("kind")
        if (o.has("radius_m")) p.radiusM = o.getInt("radius_m").coerceAtLeast(2)
        if (o.has("margin_m")) p.marginM = o.getInt("margin_m")
        if (o.has("lat") && o.has("lon")) { p.lat = o.getDouble("lat"); p.lon = o.getDouble("lon") }
        o.optJSONArray("area")?.let { a -> p.area = List(a.length()) { doubleArrayOf(a.getJSONArray(it).getDouble(0), a.getJSONArray(it).getDouble(1)) } }
        if (o.optBoolean("clear_area")) p.area = null
        if (o.has("stay_from")) p.stayFrom = o.optString("stay_from")
        if (o.has("stay_to")) p.stayTo = o.optString("stay_to")
        if (o.has("note")) p.note = o.getString("note")
    }

    private fun Data.update(who: Who, p: Place, o: JSONObject): Resp {
        val owner = p.owner == who.id || teamAdmin(who, p)
        if (o.has("read_only")) {
            if (!owner) return err(403, "blokadę zmienia właściciel albo administrator zespołu")
            if (p.readOnly != o.getBoolean("read_only")) p.teamId?.let { news(it, p, who, if (p.readOnly) "unlocked" else "locked") }
            p.readOnly = o.getBoolean("read_only")
        }
        if (o.has("no_share")) {
            if (p.owner != who.id) return err(403, "udostępnianie zmienia właściciel")
            p.noShare = o.getBoolean("no_share")
        }
        if (o.has("team_id")) {
            val t = if (o.isNull("team_id")) null else o.getInt("team_id")
            if (!owner) return err(403, "zespół zmienia właściciel albo administrator zespołu")
            if (t != null && who.teams.none { it.id == t }) return err(403, "nie należysz do tego zespołu")
            if (t != p.teamId) { p.teamId?.let { news(it, p, who, "unshared") }; t?.let { news(it, p, who, "shared") } }
            p.teamId = t; p.teamBy = t?.let { who.name }
        }
        // the note is open to everyone who sees the place; the rest stops at the lock
        val geometry = o.keys().asSequence().any { it !in setOf("note", "read_only", "no_share", "team_id") }
        if (geometry && !canChange(who, p)) return err(403, "lokalizacja zablokowana – tylko do odczytu")
        // the fields of a team event "edited", as the app names them
        fun look() = listOf("name" to p.name, "kind" to p.kind, "radius" to p.radiusM, "position" to (p.lat to p.lon), "area" to p.area?.map { it.toList() })
        val before = look()
        set(p, o)
        val changed = look().filter { it !in before }.map { it.first }
        if (changed.isNotEmpty()) p.teamId?.let { news(it, p, who, "edited", JSONObject().put("fields", JSONArray(changed))) }
        return ok()
    }

    fun Data.toJson(p: Place, who: Who): JSONObject {
        val team = who.teams.firstOrNull { it.id == p.teamId }
        val shared = p.owner != who.id && team == null
        val cat = categories.firstOrNull { it.id == p.categoryId }
        val last = visits.filter { it.placeId == p.id }.maxByOrNull { it.at }
        val ring = p.area
        val heights = (ring ?: emptyList()).mapNotNull { heightAt(it[1], it[0]) }
        return JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind).put("lat", p.lat).put("lon", p.lon)
            .put("radius_m", p.radiusM).put("margin_m", p.marginM)
            .put("stay_from", p.stayFrom ?: JSONObject.NULL).put("stay_to", p.stayTo ?: JSONObject.NULL)
            .put("elev_m", heightAt(p.lat, p.lon) ?: JSONObject.NULL)
            .put("elev_min", heights.minOrNull() ?: JSONObject.NULL).put("elev_max", heights.maxOrNull() ?: JSONObject.NULL)
            .put("visits", visits.count { it.placeId == p.id }).put("last_visit", last?.at ?: JSONObject.NULL)
            .put("photos", 0)
            .put("area", ring?.let { ringJson(it) } ?: JSONObject.NULL)
            .put("area_ha", ring?.let { areaM2(it) / 10_000 } ?: JSONObject.NULL)
            .put("perimeter_m", ring?.let { r -> r.indices.sumOf { i -> val a = r[i]; val b = r[(i + 1) % r.size]; metres(a[1], a[0], b[1], b[0]) } } ?: JSONObject.NULL)
            .put("shared_by", if (shared) p.ownerName else JSONObject.NULL)
            .put("team_id", p.teamId ?: JSONObject.NULL).put("team_name", team?.name ?: JSONObject.NULL)
            .put("team_by", p.teamBy ?: JSONObject.NULL)
            .put("team_admin", team != null && who.id in who.admins(team)).put("team_mine", p.owner == who.id)
            .put("note", p.note).put("category_id", p.categoryId ?: JSONObject.NULL).put("category", cat?.name ?: JSONObject.NULL)
            .put("own_color", p.color)
            .put("color", p.color.ifBlank { cat?.color ?: kindColors[p.owner]?.get(p.kind).orEmpty() })
            .put("read_only", p.readOnly).put("can_edit", canChange(who, p))
            .put("shared_to", if (p.owner == who.id && p.shareTo.isNotEmpty())
                p.shareTo.mapNotNull { t -> who.teams.firstOrNull { it.id == t }?.name }.joinToString(", ") else JSONObject.NULL)
            .put("no_share", p.noShare)
    }

    private fun Data.export(who: Who, team: Int?): Resp {
        val list = if (team != null) places.filter { it.teamId == team && who.teams.any { t -> t.id == team } }
            else places.filter { it.owner == who.id && it.teamId == null }
        return ok(JSONObject().put("type", "FeatureCollection").put("features", JSONArray(list.map { p ->
            val geom = p.area?.let { JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(ringJson(if (it.isEmpty() || it.first().contentEquals(it.last())) it else it + it.first()))) }
                ?: JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.lon).put(p.lat))
            JSONObject().put("type", "Feature").put("geometry", geom).put("properties", JSONObject()
                .put("name", p.name).put("kind", p.kind).put("radius_m", p.radiusM).put("margin_m", p.marginM)
                .put("note", p.note).put("lat", p.lat).put("lon", p.lon))
        })))
    }

    /** Compares the file's features with the places by name: new, the same, different, or bad. */
    private fun Data.import(who: Who, text: String, q: Map<String, String>): Resp {
        val fs = runCatching { JSONObject(text).getJSONArray("features") }.getOrElse { return err(400, "to nie jest plik GeoJSON") }
        val team = q["team"]?.toIntOrNull()
        val mine = if (team != null) places.filter { it.teamId == team } else places.filter { it.owner == who.id && it.teamId == null }
        var added = 0; var same = 0; var bad = 0; var updated = 0
        val diff = mutableListOf<String>()
        for (i in 0 until fs.length()) {
            val f = fs.optJSONObject(i); val pr = f?.optJSONObject("properties"); val g = f?.optJSONObject("geometry")
            val name = pr?.optString("name").orEmpty()
            val ring = if (g?.optString("type") == "Polygon") g.getJSONArray("coordinates").getJSONArray(0).let { a ->
                List(a.length()) { doubleArrayOf(a.getJSONArray(it).getDouble(0), a.getJSONArray(it).getDouble(1)) } } else null
            val pt = if (g?.optString("type") == "Point") g.getJSONArray("coordinates") else null
            if (name.isBlank() || (ring == null && pt == null)) { bad++; continue }
            val lat = pr!!.optDouble("lat", pt?.getDouble(1) ?: ring!!.map { it[1] }.average())
            val lon = pr.optDouble("lon", pt?.getDouble(0) ?: ring!!.map { it[0] }.average())
            val o = JSONObject().put("name", name).put("kind", pr.optString("kind", "place")).put("lat", lat).put("lon", lon)
                .put("radius_m", pr.optInt("radius_m", 300)).put("margin_m", pr.optInt("margin_m", 0)).put("note", pr.optString("note"))
            ring?.let { o.put("area", ringJson(it)) }
            val have = mine.firstOrNull { it.name == name }
            when {
                have == null -> { added++; if (q["dry_run"] == null) create(who, o.put("team_id", team ?: JSONObject.NULL)) }
                metres(have.lat, have.lon, lat, lon) < 1 && have.radiusM == o.getInt("radius_m") && have.note == o.getString("note") -> same++
                else -> { diff += name; if (q["overwrite"] != null) { set(have, o); updated++ } }
            }
        }
        return ok(if (q["dry_run"] != null) JSONObject().put("total", fs.length()).put("added", added).put("same", same)
            .put("diff", diff.size).put("bad", bad).put("diff_names", JSONArray(diff))
            else JSONObject().put("added", added).put("updated", updated))
    }

    private fun Data.parcelsOf(p: Place): List<JSONObject> = parcels.filter { o ->
        inside(o.ring, p.lat, p.lon) || p.area.orEmpty().any { inside(o.ring, it[1], it[0]) }
    }.map { o -> JSONObject(o.props.toString()).put("pin", inside(o.ring, p.lat, p.lon)) }

    private fun Data.weatherAt(lat: Double, lon: Double) = weather.minByOrNull { metres(lat, lon, it.lat, it.lon) }

    /** Height from the nearest samples, weighted by inverse distance. */
    private fun Data.heightAt(lat: Double, lon: Double): Double? {
        val near = heights.map { it to metres(lat, lon, it.first, it.second) }.sortedBy { it.second }.take(3)
        if (near.isEmpty()) return null
        near.firstOrNull { it.second < 1 }?.let { return it.first.third }
        return near.sumOf { it.first.third / it.second } / near.sumOf { 1 / it.second }
    }

    private fun ringJson(r: List<DoubleArray>) = JSONArray(r.map { JSONArray().put(it[0]).put(it[1]) })

    /** Even-odd test on a [lon, lat] ring. */
    fun inside(ring: List<DoubleArray>, lat: Double, lon: Double): Boolean {
        var c = false; var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]; val (xj, yj) = ring[j]
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) c = !c
            j = i
        }
        return c
    }

    /** Area of a [lon, lat] ring in m², on a local plane around its first point. */
    fun areaM2(r: List<DoubleArray>): Double {
        val k = 111_320.0 * cos(Math.toRadians(r[0][1]))
        return abs(r.indices.sumOf { i -> val a = r[i]; val b = r[(i + 1) % r.size]; a[0] * k * b[1] * 111_320.0 - b[0] * k * a[1] * 111_320.0 }) / 2
    }

    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000 * asin(sqrt(a))
    }
}

    private fun err(code: Int, msg: String) = Resp(code, JSONObject().put("error", msg).toString())
    private fun ok(body: Any = JSONObject()) = Resp(200, body.toString())
