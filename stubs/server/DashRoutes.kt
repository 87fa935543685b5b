/*
 * Team server stand-in, dashboard part (see TeamServer.kt): the dashboard aggregated from the
 * stored trips, visits, devices with their last pulse (ShellRoutes.pulses) and today's day plan
 * (/api/dashboard), team duties (/api/duties...), storm alerts from
 * the weather records of the places part for the places one sees (/api/storm-alerts), the trash of what the other calls deleted, kept for
 * [DashRoutes.Data.retentionDays] days (/api/trash...), the account's privacy settings with the GPS
 * track retention, the data export (ZIP) and the account deletion (/api/me/...), and the app's own
 * releases: /app/version.json from TeamServer.latestApp* and the release notes, the APK download
 * (/app/solrerio.apk, the bytes in [DashRoutes.Data.apk]) and the /app page. Parts that keep deleted
 * items add them to the trash with [DashRoutes.trash].
 */
package pl.solrerio.stub

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the dashboard, team duties, storm alerts, trash, privacy, export, account deletion and
 * app release routes of a TeamServer, keeping its own state under the "dash" key and the shared
 * trash kinds under "trashKinds". Each read or change of another part's store happens inside a
 * synchronized block on that store. Duties, markers, notes and photos are soft-deleted through
 * deletedAt, and the trash kinds registered in routes restore or purge them. Trash entries past
 * retentionDays are purged whenever the trash is read. Track points are trimmed to the first and
 * last whenever privacy settings are read or saved.
 */
object DashRoutes {
    const val DAY = 86_400_000L

    class Duty(val id: Int, val teamId: Int, val userId: Int, val author: Int, var from: LocalDate, var to: LocalDate, var note: String) {
        var deletedAt: Long? = null
    }

    /** A deleted item of one kind, as the trash lists it. */
    class TrashEntry(val id: String, val title: String, val subtitle: String, val deletedAt: Long)

    /** Deleted items of one kind: the [user]'s own ones, restore and purge by id. */
    class TrashKind(val kind: String, val items: (User) -> List<TrashEntry>, val restore: (User, String) -> Boolean, val purge: (User, String) -> Boolean)

    class Privacy { var hideSpeed = false; var trackDays: Int? = null; var purged = 0 }

    class Data {
        val duties = mutableListOf<Duty>()
        val privacy = HashMap<Int, Privacy>()
        var retentionDays = 30
        /** The newest build's APK, served at /app/solrerio.apk. */
        var apk: ByteArray? = null
        var nextId = 1
    }

    fun data(s: TeamServer) = s.state("dash") { Data() }
    /** The kinds the trash lists; a part with deleted items adds its own. */
    fun trash(s: TeamServer) = s.state("trashKinds") { mutableListOf<TrashKind>() }

    private val zone: ZoneId get() = ZoneId.systemDefault()
    private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    /** [ms] as the server's local date, hours and minutes. */
    private fun local(ms: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(ms).atZone(zone))
    private val DOW = listOf("pn", "wt", "śr", "cz", "pt", "so", "nd")

    private fun sum(trips: List<Trip>): JSONObject {
        val km = trips.sumOf { it.distanceM } / 1000
        val business = trips.filter { it.category != "private" }
        val bkm = business.sumOf { it.distanceM } / 1000
        return JSONObject().put("km", km).put("business_km", bkm).put("private_km", km - bkm).put("trips", trips.size)
            .put("business_trips", business.size).put("business_pct", if (km > 0) Math.round(bkm / km * 100) else 0)
    }

    /** The [me]'s most visited places since [from], by the number of visits. */
    private fun visitsOf(s: TeamServer, me: User, from: LocalDate): List<Pair<String, Int>> {
        val pd = PlacesRoutes.data(s)
        return synchronized(pd) {
            pd.visits.filter { it.user == me.id && it.at.take(10) >= from.toString() }.groupBy { it.placeId }
                .mapNotNull { (id, v) -> pd.places.firstOrNull { it.id == id }?.let { it.name to v.size } }
        }.sortedByDescending { it.second }.take(3)
    }

    private fun dashboard(s: TeamServer, me: User): JSONObject {
        val today = LocalDate.now(zone)
        val mine = synchronized(DataRoutes.trips(s)) { DataRoutes.trips(s).values.filter { it.userId == me.id } }
        fun between(a: LocalDate, b: LocalDate) = mine.filter { day(it.startedAt) in a..b }
        val todays = between(today, today).sortedBy { it.startedAt }
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        val monthStart = today.withDayOfMonth(1)
        val month = between(monthStart, today)
        val monthKm = month.sumOf { it.distanceM } / 1000
        val prevStart = monthStart.minusMonths(1)
        val prevTo = prevStart.withDayOfMonth(minOf(today.dayOfMonth, prevStart.lengthOfMonth()))
        val recent = between(today.minusDays(30), today.minusDays(1)).groupBy { day(it.startedAt) }
        val teams = AdminRoutes.teams(s).filter { me.id in it.members }
        val teamUsers = (teams.flatMap { it.members.keys } + me.id).toSet()
        val adm = AdminRoutes.data(s)
        val devices = synchronized(adm) { adm.devices.filter { it.userId in teamUsers && s.tokens.containsKey(it.token) } }
        return JSONObject()
            .put("now", local(System.currentTimeMillis()))
            .put("today", sum(todays).put("drive_min", todays.sumOf { it.endedAt - it.startedAt } / 60_000)
                .put("onsite_min", todays.zipWithNext { a, b -> maxOf(0L, b.startedAt - a.endedAt) }.sum() / 60_000)
                .put("longest_place", ""))
            .put("week", sum(between(monday, monday.plusDays(6))))
            .put("week_days", JSONArray((0L..6L).map { i ->
                val d = monday.plusDays(i)
                sum(between(d, d)).let { o -> JSONObject().put("dow", DOW[i.toInt()]).put("business_km", o.getDouble("business_km"))
                    .put("private_km", o.getDouble("private_km")).put("today", d == today).put("future", d.isAfter(today)) }
            }))
            .put("month", sum(month))
            .put("month_name", today.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("pl")))
            .put("places", JSONArray(visitsOf(s, me, monthStart).map { (name, n) -> JSONObject().put("name", name).put("visits", n) }))
            .put("devices", JSONArray(devices.map { dv ->
                val pulse = ShellRoutes.pulses(s).let { p -> synchronized(p) { p["${dv.userId}/${dv.name}"] } }
                val last = pulse?.second ?: JSONObject()
                JSONObject().put("name", s.users.firstOrNull { it.id == dv.userId }?.name ?: "").put("device", dv.name)
                    .put("me", dv.userId == me.id).put("recording", last.optBoolean("recording"))
                    .put("latency_ms", last.optInt("latency_ms", -1).takeIf { it >= 0 } ?: JSONObject.NULL).put("queue", last.optInt("queue"))
                    .put("seen", local(pulse?.first ?: dv.createdAt)).put("app_version", dv.version ?: "")
                    .put("outdated", s.latestAppCode > 0 && dv.code < s.latestAppCode)
            }))
            .put("odometer", false)
            .put("typical_km", if (recent.isEmpty()) 0.0 else recent.values.sumOf { l -> l.sumOf { it.distanceM } } / 1000 / recent.size)
            .put("typical_days", recent.size)
            .put("prev_month_km", between(prevStart, prevTo).sumOf { it.distanceM } / 1000)
            .put("prev_month_to", prevTo.toString())
            .put("month_proj_km", monthKm / today.dayOfMonth * today.lengthOfMonth())
            .put("plan", todayPlan(s, me, today))
    }

    /** Today's day plan (PlanRoutes) as the dashboard's card shows it: stops done of all, the return and each stop's arrival; none without stops. */
    private fun todayPlan(s: TeamServer, me: User, today: LocalDate): Any {
        val p = PlanRoutes.data(s).let { d -> synchronized(d) { PlanRoutes.plan(s, me, today.toString(), false) } }
        val stops = p.getJSONArray("stops").let { a -> List(a.length()) { a.getJSONObject(it) } }
        if (stops.isEmpty()) return JSONObject.NULL
        fun hm(o: JSONObject, k: String) = if (o.isNull(k)) "" else java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(o.getString(k)).atZone(zone))
        val out = stops.map { st ->
            JSONObject().put("name", st.getString("name")).put("arrive", hm(st, "arrive")).put("leg_km", st.getDouble("leg_km"))
                .put("purpose", st.getString("purpose")).put("lat", st.getDouble("lat")).put("lon", st.getDouble("lon"))
                .put("status", if (!st.isNull("visited_at")) "done" else if (!st.isNull("arrived_at")) "arrived" else "planned")
        }
        return JSONObject().put("total", out.size).put("done", out.count { it.getString("status") == "done" })
            .put("back_km", p.getDouble("back_km")).put("return", hm(p, "return")).put("stops", JSONArray(out))
    }

    /** Whether [u] may change the duty: its author, its person, an admin of its team or of the server. */
    private fun canEdit(s: TeamServer, u: User, d: Duty) =
        u.isAdmin || d.author == u.id || d.userId == u.id || AdminRoutes.teams(s).any { it.id == d.teamId && it.members[u.id] == "admin" }

    private fun sees(s: TeamServer, u: User, teamId: Int) = u.isAdmin || AdminRoutes.teams(s).any { it.id == teamId && u.id in it.members }

    /** Keeps only the start and end of the [u]'s trips older than the retention of the track; counts them. */
    private fun purgeTracks(s: TeamServer, u: User, p: Privacy) {
        val days = p.trackDays ?: return
        val before = System.currentTimeMillis() - days * DAY
        synchronized(DataRoutes.trips(s)) {
            DataRoutes.trips(s).values.filter { it.userId == u.id && it.endedAt < before && it.points.length() > 2 }.forEach { t ->
                val pts = t.points
                t.json.put("points", JSONArray().put(pts.get(0)).put(pts.get(pts.length() - 1)))
                p.purged++
            }
        }
    }

    private fun exportZip(s: TeamServer, u: User): ByteArray {
        val trips = synchronized(DataRoutes.trips(s)) { DataRoutes.trips(s).values.filter { it.userId == u.id }.sortedBy { it.startedAt } }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            fun file(name: String, text: String) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            file("przejazdy.csv", "id;start;koniec;km;kategoria;rejestracja\n" + trips.joinToString("") {
                "${it.id};${TeamServer.iso(it.startedAt)};${TeamServer.iso(it.endedAt)};${"%.2f".format(Locale.ROOT, it.distanceM / 1000)};${it.category};${it.plate ?: ""}\n"
            })
            file("przejazdy.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"stand-in\">\n" + trips.joinToString("") { t ->
                "<trk><name>${t.id}</name><trkseg>" + (0 until t.points.length()).joinToString("") { i ->
                    val p = t.points.getJSONObject(i)
                    "<trkpt lat=\"${p.getDouble("lat")}\" lon=\"${p.getDouble("lon")}\"><time>${TeamServer.iso(p.getLong("t"))}</time></trkpt>"
                } + "</trkseg></trk>\n"
            } + "</gpx>\n")
            val tasks = MarkerRoutes.data(s).let { d -> synchronized(d) { d.tasks.filter { it.author == u.id && it.deletedAt == null }.map { it.json } } }
            file("zadania.json", JSONArray(tasks).toString(1))
        }
        return out.toByteArray()
    }

    fun routes(s: TeamServer) {
        val d = data(s)

        s.get("/api/dashboard") { r -> r.ok(dashboard(s, r.me)) }

        // --- dyżury ---
        fun dutyJson(x: Duty, me: User) = JSONObject().put("id", x.id).put("team_id", x.teamId)
            .put("team", AdminRoutes.teams(s).firstOrNull { it.id == x.teamId }?.name ?: "")
            .put("user_id", x.userId).put("user", s.users.firstOrNull { it.id == x.userId }?.name ?: "")
            .put("from", x.from.toString()).put("to", x.to.toString()).put("note", x.note)
            .put("mine", x.userId == me.id).put("can_edit", canEdit(s, me, x))
        fun duty(r: Req) = synchronized(d) { d.duties.firstOrNull { it.id == r.params["id"]?.toIntOrNull() && it.deletedAt == null } }
        fun dates(j: JSONObject): Pair<LocalDate, LocalDate>? = runCatching {
            LocalDate.parse(j.getString("from")) to LocalDate.parse(j.getString("to"))
        }.getOrNull()?.takeIf { !it.second.isBefore(it.first) }

        s.get("/api/duties") { r ->
            val from = LocalDate.parse(r.query["from"] ?: return@get r.error(400, "brak from"))
            val to = LocalDate.parse(r.query["to"] ?: return@get r.error(400, "brak to"))
            r.ok(JSONArray(synchronized(d) { d.duties.filter { it.deletedAt == null && sees(s, r.me, it.teamId) && !it.to.isBefore(from) && !it.from.isAfter(to) } }
                .sortedBy { it.from }.map { dutyJson(it, r.me) }))
        }
        s.get("/api/duties/today") { r ->
            val today = LocalDate.now(zone)
            val mine = synchronized(d) { d.duties.filter { it.deletedAt == null && it.userId == r.me.id } }
            fun on(x: LocalDate) = mine.any { !x.isBefore(it.from) && !x.isAfter(it.to) }
            r.ok(JSONObject().put("today", on(today)).put("tomorrow", on(today.plusDays(1)))
                .put("next", mine.filter { it.from.isAfter(today) }.minOfOrNull { it.from }?.toString() ?: JSONObject.NULL))
        }
        s.post("/api/duties") { r ->
            val j = r.json()
            val team = j.optInt("team_id")
            if (AdminRoutes.teams(s).none { it.id == team }) return@post r.error(404, "nie ma zespołu")
            if (!sees(s, r.me, team)) return@post r.error(403, "to nie twój zespół")
            val (from, to) = dates(j) ?: return@post r.error(400, "złe daty")
            val x = synchronized(d) { Duty(d.nextId++, team, j.optInt("user_id"), r.me.id, from, to, j.optString("note")).also { d.duties += it } }
            s.bump()
            r.ok(dutyJson(x, r.me))
        }
        s.post("/api/duties/{id}") { r ->
            val x = duty(r) ?: return@post r.error(404, "nie ma dyżuru")
            if (!canEdit(s, r.me, x)) return@post r.error(403, "nie możesz zmienić tego dyżuru")
            val j = r.json()
            val (from, to) = dates(j) ?: return@post r.error(400, "złe daty")
            x.from = from; x.to = to; x.note = j.optString("note")
            s.bump()
            r.ok(dutyJson(x, r.me))
        }
        s.delete("/api/duties/{id}") { r ->
            val x = duty(r) ?: return@delete r.error(404, "nie ma dyżuru")
            if (!canEdit(s, r.me, x)) return@delete r.error(403, "nie możesz usunąć tego dyżuru")
            x.deletedAt = System.currentTimeMillis()
            s.bump()
            r.ok()
        }

        // --- alerty burzowe: prognoza (dane pogodowe części miejsc) dla moich miejsc o poziomie >= min ---
        s.get("/api/storm-alerts") { r ->
            val min = r.query["min"]?.toIntOrNull() ?: 1
            val pd = PlacesRoutes.data(s)
            val who = PlacesRoutes.Who(r.me.id, r.me.name, AdminRoutes.teams(s).filter { r.me.id in it.members })
            r.ok(JSONObject().put("alerts", JSONArray(synchronized(pd) { with(PlacesRoutes) { pd.visible(who) }.mapNotNull { p ->
                val storm = pd.weather.minByOrNull { Trip.metres(p.lat, p.lon, it.lat, it.lon) }?.now?.optJSONObject("storm")
                storm?.takeIf { it.optInt("level") >= min }?.let {
                    JSONObject().put("place_id", p.id).put("place", p.name).put("level", it.optInt("level")).put("at", if (it.isNull("at")) null else it.get("at"))
                }
            } })))
        }

        // --- kosz ---
        trash(s) += TrashKind("duty",
            { u -> synchronized(d) { d.duties.filter { it.deletedAt != null && (it.author == u.id || it.userId == u.id) } }.map { x ->
                TrashEntry(x.id.toString(), "${x.from} – ${x.to}", AdminRoutes.teams(s).firstOrNull { it.id == x.teamId }?.name ?: "", x.deletedAt!!)
            } },
            { u, id -> synchronized(d) { d.duties.firstOrNull { it.id.toString() == id && it.deletedAt != null && (it.author == u.id || it.userId == u.id) } }
                ?.let { it.deletedAt = null; true } ?: false },
            { u, id -> synchronized(d) { d.duties.removeIf { it.id.toString() == id && it.deletedAt != null && (it.author == u.id || it.userId == u.id) } } })
        val tasks = MarkerRoutes.data(s)
        trash(s) += TrashKind("marker",
            { u -> synchronized(tasks) { tasks.tasks.filter { it.deletedAt != null && it.author == u.id } }.map {
                TrashEntry(it.clientId, it.json.optString("note"), "", it.deletedAt!!)
            } },
            { u, id -> synchronized(tasks) { tasks.tasks.firstOrNull { it.clientId == id && it.deletedAt != null && it.author == u.id } }
                ?.let { it.deletedAt = null; true } ?: false },
            { u, id -> synchronized(tasks) { tasks.tasks.removeIf { it.clientId == id && it.deletedAt != null && it.author == u.id } } })
        val notes = NotesRoutes.data(s)
        trash(s) += TrashKind("note",
            { u -> synchronized(notes) { notes.notes.filter { it.deletedAt != null && it.owner.id == u.id } }.map {
                TrashEntry(it.id.toString(), it.body, "", it.deletedAt!!)
            } },
            { u, id -> synchronized(notes) { notes.notes.firstOrNull { it.id.toString() == id && it.deletedAt != null && it.owner.id == u.id } }
                ?.let { it.deletedAt = null; true } ?: false },
            { u, id -> synchronized(notes) { notes.notes.removeIf { it.id.toString() == id && it.deletedAt != null && it.owner.id == u.id } } })
        trash(s) += TrashKind("photo",
            { u -> synchronized(notes) { notes.photos.filter { it.deletedAt != null && it.owner.id == u.id } }.map {
                TrashEntry(it.id.toString(), it.caption ?: "", TeamServer.iso(it.takenAt).take(10), it.deletedAt!!)
            } },
            { u, id -> synchronized(notes) { notes.photos.firstOrNull { it.id.toString() == id && it.deletedAt != null && it.owner.id == u.id } }
                ?.let { it.deletedAt = null; true } ?: false },
            { u, id -> synchronized(notes) { notes.photos.removeIf { it.id.toString() == id && it.deletedAt != null && it.owner.id == u.id } } })

        /** The [u]'s deleted items; those past the retention are purged first. */
        fun trashOf(u: User): List<Pair<TrashKind, TrashEntry>> {
            val now = System.currentTimeMillis()
            return trash(s).flatMap { k -> k.items(u).map { k to it } }.filter { (k, e) ->
                (now - e.deletedAt < d.retentionDays * DAY).also { keep -> if (!keep) k.purge(u, e.id) }
            }.sortedByDescending { it.second.deletedAt }
        }
        s.get("/api/trash") { r ->
            val now = System.currentTimeMillis()
            r.ok(JSONObject().put("days", d.retentionDays).put("items", JSONArray(trashOf(r.me).map { (k, e) ->
                JSONObject().put("kind", k.kind).put("id", e.id).put("title", e.title).put("subtitle", e.subtitle)
                    .put("days_left", (e.deletedAt + d.retentionDays * DAY - now) / DAY)
            })))
        }
        s.post("/api/trash/restore") { r ->
            val j = r.json()
            val k = trash(s).firstOrNull { it.kind == j.optString("kind") } ?: return@post r.error(400, "nieznany rodzaj")
            if (!k.restore(r.me, j.optString("id"))) return@post r.error(404, "nie ma tego w koszu")
            s.bump()
            r.ok()
        }
        s.delete("/api/trash/{kind}/{id}") { r ->
            val k = trash(s).firstOrNull { it.kind == r.params["kind"] } ?: return@delete r.error(400, "nieznany rodzaj")
            if (!k.purge(r.me, r.params["id"]!!)) return@delete r.error(404, "nie ma tego w koszu")
            r.ok()
        }
        s.delete("/api/trash") { r ->
            val all = trashOf(r.me)
            all.forEach { (k, e) -> k.purge(r.me, e.id) }
            r.ok(JSONObject().put("purged", all.size))
        }

        // --- prywatność i konto ---
        fun privacy(u: User) = synchronized(d) { d.privacy.getOrPut(u.id) { Privacy() } }
        s.get("/api/me/privacy") { r ->
            val p = privacy(r.me)
            purgeTracks(s, r.me, p)
            r.ok(JSONObject().put("hide_speed", p.hideSpeed).put("track_days", p.trackDays ?: JSONObject.NULL).put("purged", p.purged))
        }
        s.post("/api/me/privacy") { r ->
            val j = r.json()
            val p = privacy(r.me)
            p.hideSpeed = j.optBoolean("hide_speed")
            p.trackDays = if (j.isNull("track_days")) null else j.getInt("track_days").takeIf { it > 0 } ?: return@post r.error(400, "zła liczba dni")
            purgeTracks(s, r.me, p)
            s.bump()
            r.ok()
        }
        s.get("/api/me/export") { r -> Resp(200, "", "application/zip", exportZip(s, r.me)) }
        s.post("/api/me/delete") { r ->
            val u = r.me
            if (r.json().optString("confirm") != u.name) return@post r.error(400, "wpisz dokładnie nazwę konta")
            if (s.users.filter { it.isAdmin }.minOfOrNull { it.id } == u.id) return@post r.error(409, "konta właściciela serwera nie można usunąć")
            synchronized(DataRoutes.trips(s)) { DataRoutes.trips(s).values.removeIf { it.userId == u.id } }
            synchronized(tasks) { tasks.tasks.removeIf { it.author == u.id } }
            synchronized(notes) { notes.notes.removeIf { it.owner.id == u.id }; notes.photos.removeIf { it.owner.id == u.id } }
            synchronized(d) { d.duties.removeIf { it.userId == u.id }; d.privacy.remove(u.id) }
            AdminRoutes.teams(s).forEach { it.members.remove(u.id) }
            synchronized(s.tokens) { s.tokens.entries.removeIf { it.value.id == u.id } }
            synchronized(s.users) { s.users.remove(u) }
            s.bump()
            r.ok()
        }

        // --- wydania aplikacji ---
        s.get("/app/version.json", auth = false) { r ->
            if (s.latestAppCode <= 0) return@get r.error(404, "brak wydań")
            val notes = AdminRoutes.releases(s).lastOrNull { it.first == s.latestAppName }?.second.orEmpty()
            r.ok(JSONObject().put("version_code", s.latestAppCode).put("version_name", s.latestAppName)
                .put("notes", notes.joinToString("\n")).put("notify", s.latestAppNotify))
        }
        s.get("/app/solrerio.apk", auth = false) { r ->
            val apk = d.apk ?: return@get r.error(404, "brak pliku aplikacji")
            Resp(200, "", "application/vnd.android.package-archive", apk)
        }
        s.get("/app", auth = false) { _ ->
            Resp(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>SolreRio</title></head><body>" +
                "<h1>SolreRio ${s.latestAppName}</h1><a href=\"/app/solrerio.apk\">solrerio.apk</a></body></html>", "text/html; charset=utf-8")
        }
    }
}
