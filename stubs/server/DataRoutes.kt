/*
 * Team server stand-in, data-layer endpoints: /healthz, /api/me, /api/version, trip upload and
 * list (/api/sessions), the device event log (/api/device-log) and the change feed (/api/changes).
 * Other parts reach the stored trips through [DataRoutes.trips] and the uploaded logs through
 * [DataRoutes.deviceLogs]; TripRoutes.kt adds the calls on one trip and the imported tracks.
 */
package pl.solrerio.stub

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A stored trip: the upload as sent, with what the server computes from its points. */
class Trip(val userId: Int, val json: JSONObject) {
    val id: String get() = json.getString("id")
    val startedAt: Long get() = TeamServer.ms(json.getString("started_at"))
    val endedAt: Long get() = TeamServer.ms(json.getString("ended_at"))
    val points: JSONArray get() = json.optJSONArray("points") ?: JSONArray()
    var status = "processed"
    var archived = false
    var category: String = json.optString("category", "business").ifBlank { "business" }
    var plate: String? = json.optString("plate").ifBlank { null }
    /** "gps" for a recorded trip; "import" (a track file, name in json "import_name") or "timeline". */
    val source: String get() = json.optString("source", "gps").ifBlank { "gps" }
    /** Names of the places where the trip starts and ends, when it does at a known place. */
    var startPlace: String? = null
    var endPlace: String? = null
    /** Odometer readings (km) given by hand: POST /api/sessions/{id}/odometer. */
    var odoStart: Double? = null
    var odoEnd: Double? = null

    /** Track length in metres (great-circle between consecutive points). */
    val distanceM: Double get() {
        var d = 0.0
        for (i in 1 until points.length()) {
            val a = points.getJSONObject(i - 1); val b = points.getJSONObject(i)
            d += metres(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"))
        }
        return d
    }

    /** Metres driven off-road where [at] holds: legs within one of the intervals the phone sent ("offroad": [[from, to], …] ms), both ends [at]. */
    fun offroadM(at: (Double, Double) -> Boolean): Double {
        val off = json.optJSONArray("offroad") ?: return 0.0
        var d = 0.0
        for (i in 1 until points.length()) {
            val a = points.getJSONObject(i - 1); val b = points.getJSONObject(i)
            if ((0 until off.length()).any { k -> off.getJSONArray(k).let { a.getLong("t") >= it.getLong(0) && b.getLong("t") <= it.getLong(1) } } &&
                at(a.getDouble("lat"), a.getDouble("lon")) && at(b.getDouble("lat"), b.getDouble("lon")))
                d += metres(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"))
        }
        return d
    }

    /** The session object of GET /api/sessions. */
    fun toJson(): JSONObject {
        val durS = (endedAt - startedAt) / 1000
        val dist = distanceM
        var maxKmh = 0.0
        for (i in 1 until points.length()) {
            val a = points.getJSONObject(i - 1); val b = points.getJSONObject(i)
            val dt = (b.getLong("t") - a.getLong("t")) / 1000.0
            if (dt > 0) maxKmh = maxOf(maxKmh, metres(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon")) / dt * 3.6)
        }
        return JSONObject().put("id", id).put("started_at", json.getString("started_at"))
            .put("ended_at", json.getString("ended_at")).put("source", source)
            .put("trigger", json.optString("trigger")).put("status", status)
            .put("distance_m", dist).put("duration_s", durS).put("moving_s", durS)
            .put("avg_kmh", if (durS > 0) dist / durS * 3.6 else 0.0).put("max_kmh", maxKmh)
            .put("archived", archived).put("category", category).put("plate", plate ?: JSONObject.NULL)
            .put("start_place", startPlace ?: JSONObject.NULL).put("end_place", endPlace ?: JSONObject.NULL)
    }

    companion object {
        fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
            val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }
    }
}

/** One device's uploaded event log. */
class DeviceLog(val userId: Int, val device: String) {
    var appVersion = ""
    /** (t, msg) in upload order, each pair once. */
    val events = LinkedHashSet<Pair<Long, String>>()
}

object DataRoutes {
    /** Trips by id, of all users. */
    fun trips(s: TeamServer) = s.state("trips") { LinkedHashMap<String, Trip>() }
    /**
     * Where a trip starts and ends: the places part adds a lookup (user id, lat, lon) → name of
     * the user's place there, or null; a new trip takes the first name found.
     */
    fun placeAt(s: TeamServer) = s.state("placeAt") { mutableListOf<(Int, Double, Double) -> String?>() }
    fun setPlaces(s: TeamServer, t: Trip) {
        val p = t.points
        if (p.length() == 0) return
        fun at(o: JSONObject) = placeAt(s).firstNotNullOfOrNull { it(t.userId, o.getDouble("lat"), o.getDouble("lon")) }
        t.startPlace = at(p.getJSONObject(0)); t.endPlace = at(p.getJSONObject(p.length() - 1))
    }
    /** Event logs by "userId/device". */
    fun deviceLogs(s: TeamServer) = s.state("deviceLogs") { LinkedHashMap<String, DeviceLog>() }

    fun routes(s: TeamServer) {
        s.get("/healthz", auth = false) { Resp(200, "ok", "text/plain") }

        s.get("/api/me") { r ->
            val u = r.me
            val o = JSONObject().put("id", u.id).put("name", u.name).put("full_name", u.fullName)
                .put("avatar", u.avatar ?: JSONObject.NULL).put("is_admin", u.isAdmin)
                .put("odometer", false).put("has_timeline", false).put("pv", true).put("teams", JSONArray())
            s.meFields.forEach { it(u, o) }
            r.ok(o)
        }

        s.get("/api/version") { r -> r.ok(JSONObject().put("version", "stand-in 1").put("contact", "admin@127.0.0.1")) }

        s.post("/api/sessions") { r ->
            val j = runCatching { r.json().also { Trip(0, it).toJson() } }
                .getOrElse { return@post r.error(400, "niepoprawna jazda: ${it.message}") }
            val id = j.getString("id")
            val trips = trips(s)
            synchronized(trips) {
                val old = trips[id]
                if (old != null && old.userId != r.me.id) return@post r.error(409, "jazda należy do innego konta")
                // Ponowne wysłanie tego samego id zastępuje jazdę (nie dodaje nowej).
                trips[id] = Trip(r.me.id, j).also { if (old != null) { it.archived = old.archived }; setPlaces(s, it) }
            }
            s.bump()
            r.ok(JSONObject().put("id", id))
        }

        s.get("/api/sessions") { r ->
            val from = r.query["from"]; val to = r.query["to"]
            val list = synchronized(trips(s)) { trips(s).values.filter { it.userId == r.me.id } }
                .filter { it.archived == (r.query["archived"] == "1") }
                .filter { r.query["source"].let { src -> src == null || src == "all" || src == it.source } }
                .filter { from == null || TeamServer.iso(it.startedAt).take(10) >= from }
                .filter { to == null || TeamServer.iso(it.startedAt).take(10) <= to }
                .sortedBy { it.startedAt }
                .let { if (r.query["order"] == "asc") it else it.reversed() }
                .take(r.query["limit"]?.toInt() ?: 2000)
            r.ok(JSONArray(list.map { it.toJson() }))
        }

        s.post("/api/device-log") { r ->
            val j = r.json()
            val device = j.optString("device")
            val logs = deviceLogs(s)
            val added = synchronized(logs) {
                val log = logs.getOrPut("${r.me.id}/$device") { DeviceLog(r.me.id, device) }
                log.appVersion = j.optString("app_version")
                val evs = j.getJSONArray("events")
                (0 until evs.length()).count { val e = evs.getJSONObject(it); log.events.add(e.getLong("t") to e.getString("msg")) }
            }
            r.ok(JSONObject().put("stored", added))
        }

        // Long-poll: answers at once when the client's revision is not the current one, else on
        // the next change or after TeamServer.changesWaitMs.
        s.get("/api/changes") { r ->
            val v = r.query["v"]?.toLongOrNull() ?: -1L
            r.ok(JSONObject().put("v", s.awaitChange(v)))
        }
    }
}
