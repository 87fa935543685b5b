/*
 * Team server stand-in, trips endpoints (see TeamServer.kt): one trip with its track
 * (GET/DELETE /api/sessions/{id}), its archive flag, category, plate and odometer readings, the
 * visit purposes (/api/visits) and day notes (/api/daynotes), and imported tracks: a .gpx, .kml,
 * .kmz or Google Timeline .json file (POST /api/import-track) is parsed into trips, split after a
 * break of more than 15 min, and stored with the recorded ones in DataRoutes.trips; imported groups
 * are listed and deleted (/api/imports). Visits and day notes are shared with the mileage part
 * through [TripRoutes.visits] and [TripRoutes.dayNotes].
 */
package pl.solrerio.stub

import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/** A visit purpose of one user for (day, place). */
class Visit(val userId: Int, val day: String, val place: String, var purpose: String, val placeId: Int? = null)

object TripRoutes {
    /** Visit purposes of all users. */
    fun visits(s: TeamServer) = s.state("visits") { mutableListOf<Visit>() }
    /** Day notes: "userId/YYYY-MM-DD" → note. */
    fun dayNotes(s: TeamServer) = s.state("dayNotes") { sortedMapOf<String, String>() }

    /** A break longer than this splits an imported track into trips. */
    private const val BREAK_MS = 15 * 60_000L

    fun routes(s: TeamServer) {
        val trips = DataRoutes.trips(s)
        fun <T> mine(r: Req, id: String = r.params.getValue("id"), h: (Trip) -> T): T? =
            synchronized(trips) { trips[id]?.takeIf { it.userId == r.me.id }?.let(h) }
        val missing = { r: Req -> r.error(404, "jazdy nie ma na serwerze") }
        // Jazda zaczyna się albo kończy w miejscu użytkownika (część lokalizacji), gdy punkt leży w jego promieniu.
        DataRoutes.placeAt(s) += { uid, lat, lon ->
            PlacesRoutes.data(s).let { d -> synchronized(d) { d.places.firstOrNull { it.owner == uid && Trip.metres(it.lat, it.lon, lat, lon) <= it.radiusM }?.name } }
        }

        s.get("/api/sessions/{id}") { r ->
            mine(r) { t ->
                val pts = t.points
                val track = JSONArray((0 until pts.length()).map { i ->
                    val p = pts.getJSONObject(i)
                    JSONArray().put(p.getLong("t") / 1000.0).put(p.getDouble("lat")).put(p.getDouble("lon"))
                })
                // Drogi liczy serwer z mapy dróg; ta zastępcza mapy nie ma, więc lista jest pusta.
                r.ok(JSONObject().put("session", t.toJson()).put("roads", JSONArray()).put("track", track))
            } ?: missing(r)
        }
        s.delete("/api/sessions/{id}") { r ->
            mine(r) { t -> trips.remove(t.id) }?.let { s.bump(); r.ok() } ?: missing(r)
        }
        s.post("/api/sessions/{id}/archive") { r ->
            val on = r.json().getBoolean("archived")
            mine(r) { it.archived = on }?.let { s.bump(); r.ok() } ?: missing(r)
        }
        s.post("/api/sessions/{id}/category") { r ->
            val c = r.json().optString("category")
            if (c != "business" && c != "private") return@post r.error(400, "nieznany rodzaj: $c")
            mine(r) { it.category = c }?.let { s.bump(); r.ok() } ?: missing(r)
        }
        s.post("/api/sessions/{id}/odometer") { r ->
            val o = r.json()
            fun km(k: String) = if (o.isNull(k)) null else o.getDouble(k)
            mine(r) { t ->
                if (o.has("start")) t.odoStart = km("start")
                if (o.has("end")) t.odoEnd = km("end")
            }?.let { s.bump(); r.ok() } ?: missing(r)
        }
        s.post("/api/sessions/plate") { r ->
            val o = r.json()
            val ids = o.getJSONArray("ids")
            val plate = o.optString("plate").trim().ifBlank { null }
            val n = (0 until ids.length()).count { i -> mine(r, ids.getString(i)) { it.plate = plate } != null }
            if (n == 0) missing(r) else { s.bump(); r.ok(JSONObject().put("updated", n)) }
        }

        s.get("/api/visits") { r ->
            val month = r.query["month"].orEmpty()
            val list = visits(s).let { v -> synchronized(v) { v.filter { it.userId == r.me.id && it.day.startsWith(month) } } }
            r.ok(JSONArray(list.map { JSONObject().put("day", it.day).put("place", it.place).put("purpose", it.purpose) }))
        }
        s.post("/api/visits") { r ->
            val o = r.json()
            val day = o.getString("day"); val place = o.getString("place"); val purpose = o.optString("purpose").trim()
            val v = visits(s)
            synchronized(v) {
                val old = v.firstOrNull { it.userId == r.me.id && it.day == day && it.place == place }
                when {
                    // append: dopisuje cel do już zapisanych (bez powtórzeń)
                    old != null && o.optBoolean("append") ->
                        if (purpose.isNotEmpty() && purpose !in old.purpose.split(", ")) old.purpose = listOf(old.purpose, purpose).filter { it.isNotEmpty() }.joinToString(", ")
                    old != null && purpose.isEmpty() -> v.remove(old)
                    old != null -> old.purpose = purpose
                    purpose.isNotEmpty() -> v += Visit(r.me.id, day, place, purpose, o.optInt("place_id").takeIf { it > 0 })
                }
            }
            s.bump()
            r.ok()
        }
        s.get("/api/daynotes") { r ->
            val prefix = "${r.me.id}/${r.query["month"].orEmpty()}"
            val notes = dayNotes(s).let { d -> synchronized(d) { d.filterKeys { it.startsWith(prefix) } } }
            r.ok(JSONArray(notes.map { (k, n) -> JSONObject().put("day", k.substringAfter('/')).put("note", n) }))
        }
        s.post("/api/daynotes") { r ->
            val o = r.json()
            val key = "${r.me.id}/${o.getString("day")}"
            val note = o.optString("note").trim()
            dayNotes(s).let { d -> synchronized(d) { if (note.isEmpty()) d.remove(key) else d[key] = note } }
            s.bump()
            r.ok()
        }

        s.post("/api/import-track") { r ->
            val name = r.query["name"].orEmpty().ifBlank { "plik" }
            val (timeline, tracks) = runCatching { parse(r.body) }
                .getOrElse { return@post r.error(400, "nie rozpoznaję pliku: ${it.message}") }
            val source = if (timeline) "timeline" else "import"
            val results = synchronized(trips) {
                tracks.map { pts ->
                    val start = pts.first().first; val end = pts.last().first
                    val own = trips.values.filter { it.userId == r.me.id }
                    val json = JSONObject().put("id", "imp-" + UUID.randomUUID()).put("started_at", TeamServer.iso(start))
                        .put("ended_at", TeamServer.iso(end)).put("source", source).put("import_name", name)
                        .put("trigger", if (timeline) "timeline-import" else "import")
                        .put("points", JSONArray(pts.map { (t, lat, lon) -> JSONObject().put("t", t).put("lat", lat).put("lon", lon) }))
                    val trip = Trip(r.me.id, json)
                    val status = when {
                        own.any { it.source == source && it.startedAt / 1000 == start / 1000 && it.endedAt / 1000 == end / 1000 } -> "duplicate"
                        own.any { it.startedAt < end && start < it.endedAt } -> "overlap"
                        else -> "created".also { trips[trip.id] = trip; DataRoutes.setPlaces(s, trip) }
                    }
                    status to trip.distanceM / 1000
                }
            }
            if (results.any { it.first == "created" }) s.bump()
            r.ok(if (timeline) JSONObject().put("timeline", true)
                .put("created", results.count { it.first == "created" })
                .put("km", results.filter { it.first == "created" }.sumOf { it.second })
                .put("duplicates", results.count { it.first == "duplicate" })
                .put("overlap", results.count { it.first == "overlap" })
            else JSONObject().put("trips", JSONArray(results.map { (st, km) -> JSONObject().put("status", st).put("km", km) })))
        }
        s.get("/api/imports") { r ->
            val groups = synchronized(trips) { trips.values.filter { it.userId == r.me.id && it.source != "gps" } }
                .groupBy { if (it.source == "timeline") "timeline" to "" else "file" to it.json.optString("import_name") }
            r.ok(JSONArray(groups.map { (k, list) ->
                JSONObject().put("kind", k.first).put("name", k.second).put("count", list.size)
                    .put("km", list.sumOf { it.distanceM } / 1000)
                    .put("first", TeamServer.iso(list.minOf { it.startedAt })).put("last", TeamServer.iso(list.maxOf { it.endedAt }))
            }))
        }
        s.post("/api/imports/delete") { r ->
            val o = r.json()
            val kind = o.optString("kind")
            val n = synchronized(trips) {
                val gone = trips.values.filter {
                    it.userId == r.me.id && when (kind) {
                        "timeline" -> it.source == "timeline"
                        "file" -> it.source == "import" && it.json.optString("import_name") == o.optString("name")
                        else -> false
                    }
                }
                gone.forEach { trips.remove(it.id) }
                gone.size
            }
            if (n > 0) s.bump()
            r.ok(JSONObject().put("deleted", n))
        }
    }

    /** (is it a Timeline file, tracks of (t ms, lat, lon) split at breaks). */
    fun parse(body: ByteArray): Pair<Boolean, List<List<Triple<Long, Double, Double>>>> {
        val text = body.decodeToString().trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        val (timeline, pts) = when {
            body.size > 1 && body[0] == 'P'.code.toByte() && body[1] == 'K'.code.toByte() -> false to kmz(body)
            text.startsWith("{") || text.startsWith("[") -> true to timeline(text)
            else -> false to xml(text)
        }
        val tracks = mutableListOf<MutableList<Triple<Long, Double, Double>>>()
        for (p in pts.sortedBy { it.first }.distinctBy { it.first }) {
            if (tracks.isEmpty() || p.first - tracks.last().last().first > BREAK_MS) tracks += mutableListOf(p) else tracks.last() += p
        }
        return timeline to tracks.filter { it.size >= 2 }
    }

    private fun kmz(body: ByteArray): List<Triple<Long, Double, Double>> {
        ZipInputStream(ByteArrayInputStream(body)).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (e.name.endsWith(".kml", ignoreCase = true)) return xml(z.readBytes().decodeToString())
            }
        }
        throw IllegalArgumentException("brak pliku .kml w .kmz")
    }

    /** GPX: trkpt/rtept with time; KML: gx:Track (when + gx:coord) and placemarks with a time stamp and a point. */
    private fun xml(text: String): List<Triple<Long, Double, Double>> {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray()))
        fun Element.all(tag: String) = getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it) as Element } }
        fun Element.first(tag: String) = all(tag).firstOrNull()?.textContent?.trim()
        val root = doc.documentElement
        val out = mutableListOf<Triple<Long, Double, Double>>()
        when (root.tagName.substringAfter(':')) {
            "gpx" -> (root.all("trkpt") + root.all("rtept")).forEach { p ->
                val t = p.first("time") ?: return@forEach
                out += Triple(TeamServer.ms(t), p.getAttribute("lat").toDouble(), p.getAttribute("lon").toDouble())
            }
            "kml" -> {
                root.all("gx:Track").forEach { tr ->
                    tr.all("when").zip(tr.all("gx:coord")).forEach { (w, c) ->
                        val (lon, lat) = c.textContent.trim().split(Regex("\\s+")).map { it.toDouble() }
                        out += Triple(TeamServer.ms(w.textContent.trim()), lat, lon)
                    }
                }
                root.all("Placemark").forEach { pm ->
                    val w = pm.all("TimeStamp").firstOrNull()?.first("when") ?: return@forEach
                    val c = pm.all("Point").firstOrNull()?.first("coordinates") ?: return@forEach
                    val (lon, lat) = c.split(',').map { it.trim().toDouble() }
                    out += Triple(TeamServer.ms(w), lat, lon)
                }
            }
            else -> throw IllegalArgumentException("ani GPX, ani KML")
        }
        return out
    }

    private val latLon = Regex("(-?\\d+(?:\\.\\d+)?)°?\\s*,\\s*(-?\\d+(?:\\.\\d+)?)")

    /** Timeline export: segments (an object's "semanticSegments" or a bare array) with timelinePath
     *  points ("point" as "52.1°, 21.0°" or "geo:52.1,21.0"; "time", or minutes after the segment's
     *  startTime) and activity start and end points. */
    private fun timeline(text: String): List<Triple<Long, Double, Double>> {
        val segs = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).getJSONArray("semanticSegments")
        val out = mutableListOf<Triple<Long, Double, Double>>()
        fun add(t: Long, point: String) { latLon.find(point)?.let { m -> out += Triple(t, m.groupValues[1].toDouble(), m.groupValues[2].toDouble()) } }
        for (i in 0 until segs.length()) {
            val seg = segs.getJSONObject(i)
            val start = seg.optString("startTime").takeIf { it.isNotEmpty() }?.let { TeamServer.ms(it) }
            seg.optJSONArray("timelinePath")?.let { path ->
                for (k in 0 until path.length()) {
                    val p = path.getJSONObject(k)
                    val t = p.optString("time").takeIf { it.isNotEmpty() }?.let { TeamServer.ms(it) }
                        ?: start?.plus((p.optString("durationMinutesOffsetFromStartTime").toDoubleOrNull() ?: continue) * 60_000)?.toLong()
                        ?: continue
                    add(t, p.optString("point"))
                }
            }
            seg.optJSONObject("activity")?.let { a ->
                val end = seg.optString("endTime").takeIf { it.isNotEmpty() }?.let { TeamServer.ms(it) }
                fun pt(k: String) = a.optJSONObject(k)?.optString("latLng") ?: a.optString(k)
                if (start != null) add(start, pt("start"))
                if (end != null) add(end, pt("end"))
            }
        }
        return out
    }
}
