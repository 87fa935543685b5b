/*
 * Team server stand-in, accounts and teams endpoints (see TeamServer.kt): invites and joining
 * (/api/join), the admin's account management (/api/admin/users..., invites, devices, transfer,
 * settings, password), teams and their members (/api/teams...), the team hub, the team activity log
 * (/api/team-events), the auto-classification rules of teams, the server panel (status, devices,
 * log), the changelog and the web map page (/). Shared with other parts: teams under state key
 * "teams" ([teams]); [event] appends to the team activity log; [hubFields] lets a part add its team
 * data (places, documentation) to GET /api/teams and the hub; [movers] lets a part move what an
 * account owns in an admin's transfer; [releases] holds the app's release notes.
 */
package pl.solrerio.stub

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** A team: members by user id with their role ("admin" or "member"). Shared under state key "teams". */
class Team(val id: Int, var name: String) {
    val members = LinkedHashMap<Int, String>()
}

object AdminRoutes {
    const val INVITE_DAYS = 7
    class Invite(val id: Int, val userId: Int, val code: String, val expiresAt: Long)
    /** One signed-in device: the token's id (for the admin's log-out), name and app version. */
    class Device(val id: String, val token: String, val userId: Int, val name: String, val createdAt: Long, val version: String?, val code: Long)
    /** What the admin keeps about an account besides [User]. */
    class Account {
        var archivedAt: Long? = null
        var lastSeen: Long? = null
        var passwordHash: String? = null
        var mileageOf = listOf<Int>()
        val flags = HashMap<String, Boolean>()
    }
    class Event(val id: Int, val rev: Long, val teamId: Int, val authorId: Int, val place: String, val kind: String, val info: JSONObject, val at: Long)
    class Rule(val id: Int, val teamId: Int, val pattern: String, val target: String, val priority: Int?, val source: String?, val evidence: JSONObject?) {
        var approved = false
    }
    /** Moves what account `from` owns to `to` (only [places] when given); answers the counts it moved. */
    class Mover(val list: (from: Int) -> List<JSONObject>, val move: (from: Int, to: Int, places: List<Int>?) -> Map<String, Int>)

    class Data {
        val invites = mutableListOf<Invite>()
        val devices = mutableListOf<Device>()
        val accounts = HashMap<Int, Account>()
        val events = mutableListOf<Event>()
        val rules = mutableListOf<Rule>()
        val log = mutableListOf<String>()
        var nextId = 1
        fun account(id: Int) = accounts.getOrPut(id) { Account() }
    }

    fun data(s: TeamServer) = s.state("admin") { Data() }
    fun teams(s: TeamServer) = s.state("teams") { mutableListOf<Team>() }
    fun hubFields(s: TeamServer) = s.state("teamHubFields") { mutableListOf<(Team, JSONObject) -> Unit>() }
    fun movers(s: TeamServer) = s.state("transferMovers") { mutableListOf<Mover>() }
    /** The app's releases, newest last: version name and its notes (lines). */
    fun releases(s: TeamServer) = s.state("releases") { mutableListOf<Pair<String, List<String>>>() }

    /** Appends to the activity log of [team]; its rev is the change revision it raises. */
    fun event(s: TeamServer, team: Int, author: Int, place: String, kind: String, info: JSONObject = JSONObject()): Event {
        val d = data(s)
        return synchronized(d) { s.bump(); Event(d.nextId++, s.revision, team, author, place, kind, info, System.currentTimeMillis()).also { d.events += it } }
    }

    /** A rule proposed for [team] by the server's classifier (or a test). */
    fun propose(s: TeamServer, team: Int, pattern: String, target: String, priority: Int? = null, source: String? = null, evidence: JSONObject? = null): Rule =
        data(s).let { d -> synchronized(d) { Rule(d.nextId++, team, pattern, target, priority, source, evidence).also { d.rules += it } } }

    /** A new one-time invite of [user], valid [INVITE_DAYS] days. */
    fun invite(s: TeamServer, user: User): Invite {
        val d = data(s)
        val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        return synchronized(d) { Invite(d.nextId++, user.id, code, System.currentTimeMillis() + INVITE_DAYS * 86_400_000L).also { d.invites += it } }
    }

    fun inviteJson(s: TeamServer, i: Invite) = JSONObject().put("id", i.id).put("name", s.users.first { it.id == i.userId }.name)
        .put("code", i.code).put("url", "${s.url}/join#${i.code}").put("expires_at", TeamServer.iso(i.expiresAt))

    private fun hash(p: String) = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }

    fun routes(s: TeamServer) {
        val d = data(s)
        fun user(r: Req) = synchronized(s.users) { s.users.firstOrNull { it.id == r.params["id"]?.toInt() } }
        fun logLine(r: Req, what: String) = synchronized(d) { d.log += "${TeamServer.iso(System.currentTimeMillis())} ${r.me.name}: $what" }
        fun owner() = s.users.filter { it.isAdmin }.minOfOrNull { it.id }
        fun devicesOf(id: Int) = synchronized(d) { d.devices.filter { it.userId == id && s.tokens.containsKey(it.token) } }
        fun logout(id: Int) = synchronized(s.tokens) { s.tokens.entries.removeIf { it.value.id == id } }
        fun team(r: Req, key: String = "id") = teams(s).firstOrNull { it.id == r.params[key]?.toInt() }
        fun canManage(r: Req, t: Team) = r.me.isAdmin || t.members[r.me.id] == "admin"

        // Zadania konta przechodzą w całości („Wszystko”); z lokalizacjami przenosi je część miejsc.
        movers(s) += Mover({ emptyList() }) { from, to, places ->
            if (places != null) emptyMap() else mapOf("tasks" to MarkerRoutes.move(s, from, to) { true })
        }

        s.meFields += { u, o ->
            synchronized(d) { d.account(u.id).lastSeen = System.currentTimeMillis() }
            o.put("teams", JSONArray(teams(s).filter { u.id in it.members }.map { JSONObject().put("id", it.id).put("name", it.name) }))
        }

        // Dołączenie telefonu: zaproszenie działa raz i do terminu; konto zablokowane nie wchodzi.
        s.post("/api/join", auth = false) { r ->
            val j = r.json()
            val inv = synchronized(d) { d.invites.firstOrNull { it.code == j.optString("code").trim().uppercase() } }
                ?: return@post r.error(404, "nieznane albo już użyte zaproszenie")
            if (inv.expiresAt < System.currentTimeMillis()) return@post r.error(410, "zaproszenie wygasło")
            val u = s.users.firstOrNull { it.id == inv.userId && !it.disabled } ?: return@post r.error(403, "konto zablokowane")
            val token = s.newToken(u)
            synchronized(d) {
                d.invites.remove(inv)
                d.devices += Device("d${d.nextId++}", token, u.id, j.optString("device"), System.currentTimeMillis(),
                    r.headers["x-app-version"], r.headers["x-app-code"]?.toLongOrNull() ?: 0)
            }
            s.bump()
            r.ok(JSONObject().put("token", token).put("user", JSONObject().put("name", u.name).put("is_admin", u.isAdmin)))
        }

        // --- konta (tylko administrator) ---

        s.get("/api/admin/users", admin = true) { r ->
            val trips = DataRoutes.trips(s).let { synchronized(it) { it.values.toList() } }
            r.ok(JSONArray(s.users.map { u ->
                val a = synchronized(d) { d.account(u.id) }
                val mine = trips.filter { it.userId == u.id }
                val devs = devicesOf(u.id)
                val invites = synchronized(d) { d.invites.filter { it.userId == u.id && it.expiresAt > System.currentTimeMillis() } }
                val outdated = { c: Long -> s.latestAppCode > 0 && c < s.latestAppCode }
                JSONObject().put("id", u.id).put("name", u.name).put("is_admin", u.isAdmin).put("disabled", u.disabled)
                    .put("sessions", mine.size).put("km", mine.sumOf { it.distanceM } / 1000)
                    .put("last_drive", mine.maxOfOrNull { it.endedAt }?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                    .put("last_seen", a.lastSeen?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                    .put("devices", devs.size).put("open_invites", invites.size)
                    .put("invites", JSONArray(invites.map { inviteJson(s, it) }))
                    .put("apps", JSONArray(devs.filter { it.version != null }.distinctBy { it.code }.map {
                        JSONObject().put("version", it.version).put("code", it.code).put("outdated", outdated(it.code)) }))
                    .put("tokens", JSONArray(devs.map {
                        JSONObject().put("id", it.id).put("device", it.name).put("last_used", TeamServer.iso(it.createdAt))
                            .put("created_at", TeamServer.iso(it.createdAt)).put("version", it.version ?: JSONObject.NULL)
                            .put("outdated", outdated(it.code)).put("browser", false) }))
                    .put("ha_odometer", a.flags["ha_odometer"] ?: false).put("ha_enabled", false).put("ha_default", false)
                    .put("pv", a.flags["pv"] ?: true).put("shared_farms", a.flags["shared_farms"] ?: false)
                    .put("shared_count", 0).put("my_farms", 0).put("mileage_of", JSONArray(a.mileageOf))
                    .put("owner", u.id == owner()).put("me", u.id == r.me.id)
                    .put("archived_at", a.archivedAt?.let { TeamServer.iso(it) } ?: JSONObject.NULL)
                    .put("avatar", u.avatar ?: JSONObject.NULL)
            }))
        }

        s.post("/api/admin/users", admin = true) { r ->
            val name = r.json().optString("name").trim().take(60)
            if (name.isEmpty()) return@post r.error(400, "brak nazwy")
            if (s.users.any { it.name.equals(name, ignoreCase = true) }) return@post r.error(409, "jest już konto $name")
            val u = s.addUser(name)
            logLine(r, "nowe konto $name")
            s.bump()
            r.ok(inviteJson(s, invite(s, u)))
        }

        s.post("/api/admin/users/{id}/invite", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            if (u.disabled) return@post r.error(409, "konto zablokowane")
            s.bump()
            r.ok(inviteJson(s, invite(s, u)))
        }

        s.delete("/api/admin/invites/{id}", admin = true) { r ->
            val gone = synchronized(d) { d.invites.removeIf { it.id == r.params["id"]?.toInt() } }
            if (!gone) return@delete r.error(404, "nie ma zaproszenia")
            s.bump()
            r.ok()
        }

        // Blokada: telefony konta dostają odmowę (rdzeń odrzuca token zablokowanego konta).
        // Odblokowanie przywraca też konto z archiwum.
        s.post("/api/admin/users/{id}/disable", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            val off = r.json().optBoolean("disabled")
            if (off && (u.id == r.me.id || u.id == owner())) return@post r.error(409, "tego konta nie można zablokować")
            u.disabled = off
            if (!off) synchronized(d) { d.account(u.id).archivedAt = null }
            logLine(r, "${if (off) "blokada" else "odblokowanie"} ${u.name}")
            s.bump()
            r.ok()
        }

        s.post("/api/admin/users/{id}/rename", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            val name = r.json().optString("name").trim().take(60)
            if (name.isEmpty()) return@post r.error(400, "brak nazwy")
            logLine(r, "nazwa ${u.name} → $name")
            u.name = name
            s.bump()
            r.ok()
        }

        s.post("/api/admin/users/{id}/password", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            val p = r.json().optString("password")
            if (p.length < 4) return@post r.error(400, "hasło za krótkie")
            synchronized(d) { d.account(u.id).passwordHash = hash(p) }
            logLine(r, "hasło ${u.name}")
            r.ok()
        }

        fun setAdmin(r: Req, u: User, on: Boolean): Resp? {
            if (u.id == r.me.id || u.id == owner()) return r.error(409, "tej roli nie można zmienić")
            u.isAdmin = on
            logLine(r, "${if (on) "nadanie" else "odebranie"} roli administratora ${u.name}")
            return null
        }
        s.post("/api/admin/users/{id}/admin", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            setAdmin(r, u, r.json().optBoolean("admin"))?.let { return@post it }
            s.bump()
            r.ok()
        }

        s.post("/api/admin/users/{id}/settings", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            val j = r.json()
            val a = synchronized(d) { d.account(u.id) }
            for (k in j.keys()) when (k) {
                "is_admin" -> setAdmin(r, u, j.getBoolean(k))?.let { return@post it }
                "mileage_of" -> a.mileageOf = j.getJSONArray(k).let { m -> (0 until m.length()).map { m.getInt(it) } }
                "ha_odometer", "pv", "shared_farms" -> a.flags[k] = j.getBoolean(k)
                else -> return@post r.error(400, "nieznane ustawienie $k")
            }
            s.bump()
            r.ok()
        }

        s.delete("/api/admin/users/{id}/devices/{dev}", admin = true) { r ->
            val u = user(r) ?: return@delete r.error(404, "nie ma konta")
            val dev = devicesOf(u.id).firstOrNull { it.id == r.params["dev"] } ?: return@delete r.error(404, "nie ma urządzenia")
            synchronized(s.tokens) { s.tokens.remove(dev.token) }
            logLine(r, "wylogowanie ${u.name}: ${dev.name}")
            s.bump()
            r.ok()
        }

        // Do archiwum: telefony wylogowane, zaproszenia unieważnione; purge=1 usuwa konto z jazdami.
        s.delete("/api/admin/users/{id}", admin = true) { r ->
            val u = user(r) ?: return@delete r.error(404, "nie ma konta")
            if (u.id == r.me.id || u.id == owner()) return@delete r.error(409, "tego konta nie można usunąć")
            logout(u.id)
            synchronized(d) { d.invites.removeIf { it.userId == u.id } }
            if (r.query["purge"] == "1") {
                DataRoutes.trips(s).let { t -> synchronized(t) { t.values.removeIf { it.userId == u.id } } }
                teams(s).forEach { it.members.remove(u.id) }
                synchronized(s.users) { s.users.remove(u) }
                synchronized(d) { d.accounts.remove(u.id); d.devices.removeIf { it.userId == u.id } }
                logLine(r, "trwałe usunięcie ${u.name}")
            } else {
                u.disabled = true
                synchronized(d) { d.account(u.id).archivedAt = System.currentTimeMillis() }
                logLine(r, "archiwum ${u.name}")
            }
            s.bump()
            r.ok()
        }

        s.get("/api/admin/users/{id}/transferable", admin = true) { r ->
            val u = user(r) ?: return@get r.error(404, "nie ma konta")
            r.ok(JSONArray(movers(s).flatMap { it.list(u.id) }))
        }

        s.post("/api/admin/users/{id}/transfer", admin = true) { r ->
            val u = user(r) ?: return@post r.error(404, "nie ma konta")
            val j = r.json()
            val to = s.users.firstOrNull { it.id == j.optInt("to") && !it.disabled } ?: return@post r.error(400, "nie ma konta docelowego")
            if (to.id == u.id) return@post r.error(400, "to samo konto")
            val places = j.optJSONArray("places")?.let { a -> (0 until a.length()).map { a.getInt(it) } }
            val out = JSONObject().put("places", 0).put("tasks", 0).put("team_places", 0).put("photos", 0)
            movers(s).forEach { m -> m.move(u.id, to.id, places).forEach { (k, n) -> out.put(k, out.optInt(k) + n) } }
            logLine(r, "przekazanie ${u.name} → ${to.name}: $out")
            s.bump()
            r.ok(out)
        }

        // --- zespoły ---

        fun teamJson(t: Team) = JSONObject().put("id", t.id).put("name", t.name).put("places", JSONArray())
            .put("members", JSONArray(t.members.mapNotNull { (id, role) ->
                s.users.firstOrNull { it.id == id }?.let { JSONObject().put("user_id", id).put("name", it.name).put("role", role)
                    .put("disabled", it.disabled).put("avatar", it.avatar ?: JSONObject.NULL) }
            })).also { o -> hubFields(s).forEach { it(t, o) } }

        s.get("/api/teams") { r -> r.ok(JSONArray(teams(s).filter { r.me.isAdmin || r.me.id in it.members }.map { teamJson(it) })) }

        s.post("/api/teams", admin = true) { r ->
            val name = r.json().optString("name").trim().take(60)
            if (name.isEmpty()) return@post r.error(400, "brak nazwy")
            val t = synchronized(d) { Team(d.nextId++, name) }
            teams(s) += t
            logLine(r, "nowy zespół $name")
            s.bump()
            r.ok(teamJson(t))
        }

        s.post("/api/teams/{id}") { r ->
            val t = team(r) ?: return@post r.error(404, "nie ma zespołu")
            if (!canManage(r, t)) return@post r.error(403, "tylko administrator zespołu")
            val name = r.json().optString("name").trim().take(60)
            if (name.isEmpty()) return@post r.error(400, "brak nazwy")
            t.name = name
            s.bump()
            r.ok(teamJson(t))
        }

        s.delete("/api/teams/{id}", admin = true) { r ->
            val t = team(r) ?: return@delete r.error(404, "nie ma zespołu")
            teams(s).remove(t)
            synchronized(d) { d.events.removeIf { it.teamId == t.id }; d.rules.removeIf { it.teamId == t.id } }
            logLine(r, "usunięcie zespołu ${t.name}")
            s.bump()
            r.ok()
        }

        // Dodanie członka albo zmiana roli; w dzienniku zespołu „member_added”.
        s.post("/api/teams/{id}/members") { r ->
            val t = team(r) ?: return@post r.error(404, "nie ma zespołu")
            if (!canManage(r, t)) return@post r.error(403, "tylko administrator zespołu")
            val j = r.json()
            val u = s.users.firstOrNull { it.id == j.optInt("user_id") } ?: return@post r.error(404, "nie ma konta")
            val role = j.optString("role", "member")
            if (role != "member" && role != "admin") return@post r.error(400, "nieznana rola $role")
            val added = t.members.put(u.id, role) == null
            if (added) event(s, t.id, r.me.id, "", "member_added", JSONObject().put("name", u.name)) else s.bump()
            r.ok(teamJson(t))
        }

        s.delete("/api/teams/{id}/members/{user}") { r ->
            val t = team(r) ?: return@delete r.error(404, "nie ma zespołu")
            if (!canManage(r, t)) return@delete r.error(403, "tylko administrator zespołu")
            val id = r.params["user"]!!.toInt()
            if (t.members.remove(id) == null) return@delete r.error(404, "nie ma takiego członka")
            event(s, t.id, r.me.id, "", "member_removed", JSONObject().put("name", s.users.firstOrNull { it.id == id }?.name ?: "#$id"))
            r.ok()
        }

        s.get("/api/teams/{id}/hub") { r ->
            val t = team(r) ?: return@get r.error(404, "nie ma zespołu")
            if (!r.me.isAdmin && r.me.id !in t.members) return@get r.error(403, "nie należysz do zespołu")
            val o = teamJson(t).put("my_role", t.members[r.me.id] ?: JSONObject.NULL).put("docs", 0).put("doc_groups", JSONArray())
            o.put("members", JSONArray(t.members.mapNotNull { (id, role) ->
                s.users.firstOrNull { it.id == id }?.let { JSONObject().put("name", it.name).put("role", role).put("me", id == r.me.id)
                    .put("avatar", it.avatar ?: JSONObject.NULL).put("last_seen", synchronized(d) { d.account(id).lastSeen }?.let { TeamServer.iso(it) } ?: JSONObject.NULL) }
            }))
            hubFields(s).forEach { it(t, o) }
            r.ok(o)
        }

        // Dziennik zespołów: after_rev stronicuje do przodu (max_rev = ostatnia przejrzana rewizja,
        // bieżąca, gdy przejrzano wszystko), others=1 pomija własne zdarzenia; team_id bez after_rev
        // daje najnowsze.
        s.get("/api/team-events") { r ->
            val after = r.query["after_rev"]?.toLongOrNull()
            val limit = r.query["limit"]?.toIntOrNull() ?: 50
            val teamId = r.query["team_id"]?.toIntOrNull()
            if (teamId != null && !r.me.isAdmin && teams(s).none { it.id == teamId && r.me.id in it.members })
                return@get r.error(403, "nie należysz do zespołu")
            val mineTeams = teams(s).filter { r.me.id in it.members }.map { it.id }.toSet()
            var maxRev = s.revision
            val all = synchronized(d) { d.events.filter { if (teamId != null) it.teamId == teamId else it.teamId in mineTeams } }
            val out = mutableListOf<Event>()
            if (after == null) out += all.sortedByDescending { it.rev }.take(limit)
            else for (e in all.filter { it.rev > after }.sortedBy { it.rev }) {
                if (out.size == limit) { maxRev = out.last().rev; break }
                if (r.query["others"] != "1" || e.authorId != r.me.id) out += e
            }
            r.ok(JSONObject().put("max_rev", maxRev).put("events", JSONArray(out.map { e ->
                JSONObject().put("id", e.id).put("rev", e.rev).put("place", e.place).put("kind", e.kind).put("info", e.info)
                    .put("author", s.users.firstOrNull { it.id == e.authorId }?.name ?: "").put("mine", e.authorId == r.me.id)
                    .put("updated_at", TeamServer.iso(e.at))
            })))
        }

        // --- reguły auto-klasyfikacji: ostrzeżenie, gdy ten sam wzorzec ma w zespole różne cele ---

        s.get("/api/admin/auto-rules", admin = true) { r ->
            val rules = synchronized(d) { d.rules.toList() }
            fun json(x: Rule) = JSONObject().put("id", x.id).put("pattern", x.pattern).put("target", x.target)
                .put("priority", x.priority ?: JSONObject.NULL).put("source", x.source ?: JSONObject.NULL).put("evidence", x.evidence ?: JSONObject.NULL)
            r.ok(JSONObject().put("teams", JSONArray(teams(s).map { t ->
                val mine = rules.filter { it.teamId == t.id }
                val warnings = mine.filter { it.approved }.groupBy { it.pattern.lowercase() }.filterValues { g -> g.map { it.target }.distinct().size > 1 }
                    .map { (p, g) -> JSONObject().put("pattern", p).put("message", "sprzeczne cele: ${g.map { it.target }.distinct().joinToString(", ")}") }
                teamJson(t).put("rules", JSONArray(mine.filter { it.approved }.map(::json)))
                    .put("proposed_rules", JSONArray(mine.filter { !it.approved }.map(::json))).put("warnings", JSONArray(warnings))
            })))
        }

        fun rule(r: Req) = synchronized(d) { d.rules.firstOrNull { it.id == r.params["rule"]?.toInt() && it.teamId == r.params["team"]?.toInt() && !it.approved } }
        s.post("/api/admin/auto-rules/{team}/{rule}/approve", admin = true) { r ->
            val x = rule(r) ?: return@post r.error(404, "nie ma takiej propozycji")
            x.approved = true
            logLine(r, "reguła ${x.pattern} → ${x.target} zatwierdzona")
            r.ok()
        }
        s.post("/api/admin/auto-rules/{team}/{rule}/reject", admin = true) { r ->
            val x = rule(r) ?: return@post r.error(404, "nie ma takiej propozycji")
            synchronized(d) { d.rules.remove(x) }
            logLine(r, "reguła ${x.pattern} odrzucona")
            r.ok()
        }

        // --- panel serwera ---

        val started = System.currentTimeMillis()
        s.get("/api/admin/status", admin = true) { r ->
            r.ok(JSONObject().put("started_at", TeamServer.iso(started)).put("uptime_s", (System.currentTimeMillis() - started) / 1000)
                .put("users", s.users.size).put("devices", synchronized(s.tokens) { s.tokens.size })
                .put("trips", DataRoutes.trips(s).size).put("teams", teams(s).size).put("revision", s.revision))
        }
        s.get("/api/admin/devices", admin = true) { r ->
            val trips = DataRoutes.trips(s).let { synchronized(it) { it.values.toList() } }
            r.ok(JSONObject().put("latest_code", s.latestAppCode).put("devices", JSONArray(s.users.flatMap { u -> devicesOf(u.id).map { dv ->
                JSONObject().put("user_id", u.id).put("name", u.name).put("device", dv.name).put("app_version", dv.version ?: "")
                    .put("app_code", dv.code).put("last_used", TeamServer.iso(dv.createdAt))
                    .put("last_upload", trips.filter { it.userId == u.id }.maxOfOrNull { it.endedAt }?.let { TeamServer.iso(it) } ?: "")
            } })))
        }
        s.get("/api/admin/logs", admin = true) { r ->
            r.ok(JSONObject().put("lines", JSONArray(synchronized(d) { d.log.takeLast(r.query["n"]?.toIntOrNull() ?: 100) })))
        }

        // Dziennik zmian z notatek wydań aplikacji, najnowsze na górze.
        s.get("/api/changelog") { r ->
            Resp(200, releases(s).reversed().joinToString("\n") { (v, notes) -> "## $v\n" + notes.joinToString("\n") { "- $it" } }, "text/markdown; charset=utf-8")
        }

        // Strona mapy: token z #fragmentu, motyw z ?theme=, schemat kolorów przez SV_SCHEME.save.
        s.get("/", auth = false) { r ->
            Resp(200, """<!doctype html><html><head><meta charset="utf-8"><title>SolreRio</title></head>
<body class="${if (r.query["theme"] == "dark") "dark" else "light"}"><h1>Mapa</h1><ul id="trips"></ul><button id="panel-btn">Panel</button>
<script>
window.SV_SCHEME = { save: function (s) { if (s && s.accent) document.body.style.setProperty('--accent', s.accent); } };
var token = decodeURIComponent((location.hash.match(/token=([^&]*)/) || [])[1] || '');
fetch('/api/sessions?limit=50', { headers: { Authorization: 'Bearer ' + token } }).then(function (r) { return r.json(); })
  .then(function (list) { list.forEach(function (t) { var li = document.createElement('li'); li.textContent = t.started_at + ' ' + Math.round(t.distance_m) + ' m'; document.getElementById('trips').appendChild(li); }); });
</script></body></html>""", "text/html; charset=utf-8")
        }
    }
}
