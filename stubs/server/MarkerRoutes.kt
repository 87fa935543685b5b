/*
 * Team server stand-in, tasks (markers) endpoints (see TeamServer.kt): the list with the place
 * filter (/api/markers?place_id=N|none; a task lies in a place within its radius), upsert by the
 * phone's client_id, delete (into the trash; by the author or an admin of the team whose place holds
 * it) and sharing with chosen users. The server keeps who may see each task: its author and the users
 * it is shared with. Each row is computed for the one who asks: mine, author, last editor, the users
 * it is shared with. Other parts reach the tasks through [MarkerRoutes.data].
 */
package pl.solrerio.stub

import org.json.JSONArray
import org.json.JSONObject

object MarkerRoutes {
    /** A task: [json] holds what the phone sends (position, note, status, times). */
    class Task(val id: Int, val clientId: String, val author: Int, var json: JSONObject) {
        var editor = author
        var shared = listOf<Int>()
        var deletedAt: Long? = null
    }

    /** All tasks of one server; deleted ones stay, with [Task.deletedAt], for the trash. */
    class Data {
        val tasks = mutableListOf<Task>()
        var nextId = 1
    }

    fun data(s: TeamServer) = s.state("markers") { Data() }

    /** Fields the phone owns; everything else in a row is the server's. */
    private val PHONE = listOf("lat", "lon", "accuracy_m", "note", "status", "whole", "created_at", "done_at")

    fun visible(t: Task, u: User) = t.deletedAt == null && (t.author == u.id || u.id in t.shared)

    /** The place a task lies in: the first of [places] whose radius holds it. */
    fun placeOf(t: Task, places: List<PlacesRoutes.Place>) =
        places.firstOrNull { PlacesRoutes.metres(it.lat, it.lon, t.json.getDouble("lat"), t.json.getDouble("lon")) <= it.radiusM }

    /** How many open tasks [u] sees in place [p] (the places list's markers_todo). */
    fun todo(s: TeamServer, p: PlacesRoutes.Place, u: User) = data(s).let { d ->
        synchronized(d) { d.tasks.count { visible(it, u) && it.json.optString("status") != "done" && placeOf(it, listOf(p)) != null } }
    }

    /** How many live tasks of [author] [which] picks. */
    fun count(s: TeamServer, author: Int, which: (Task) -> Boolean) = data(s).let { d ->
        synchronized(d) { d.tasks.count { it.author == author && it.deletedAt == null && which(it) } }
    }

    /** Moves the live tasks of [from] that [which] picks to [to] (an admin's transfer); answers how many. */
    fun move(s: TeamServer, from: Int, to: Int, which: (Task) -> Boolean): Int = data(s).let { d ->
        synchronized(d) {
            d.tasks.indices.filter { d.tasks[it].author == from && d.tasks[it].deletedAt == null && which(d.tasks[it]) }.onEach { i ->
                val t = d.tasks[i]
                d.tasks[i] = Task(t.id, t.clientId, to, t.json).also { it.editor = t.editor; it.shared = t.shared }
            }.size
        }
    }

    fun routes(s: TeamServer) {
        val d = data(s)
        fun name(id: Int) = s.users.firstOrNull { it.id == id }?.name ?: JSONObject.NULL
        fun row(t: Task, u: User, p: PlacesRoutes.Place?): JSONObject = JSONObject(t.json, PHONE.filter { t.json.has(it) }.toTypedArray())
            .put("id", t.id).put("client_id", t.clientId)
            .put("place_id", p?.id ?: JSONObject.NULL).put("place_name", p?.name ?: JSONObject.NULL)
            .put("mine", t.author == u.id).put("author", name(t.author))
            .put("updated_by", if (t.editor != t.author) name(t.editor) else JSONObject.NULL)
            .put("shared_with", JSONArray(t.shared.map { JSONObject().put("id", it).put("name", name(it)) }))
            .put("photos", 0)

        s.get("/api/markers") { r ->
            val places = PlacesRoutes.seenBy(s, r.me)
            synchronized(d) {
                val place = r.query["place_id"]
                r.ok(JSONArray(d.tasks.filter { visible(it, r.me) }.map { it to placeOf(it, places) }
                    .filter { (_, p) -> place == null || place == (p?.id?.toString() ?: "none") }
                    .map { (t, p) -> row(t, r.me, p) }))
            }
        }

        s.post("/api/markers") { r -> synchronized(d) {
            val o = r.json()
            val cid = o.optString("client_id")
            if (cid.isBlank() || !o.has("lat") || !o.has("lon")) return@post r.error(400, "brak client_id albo położenia")
            val fields = JSONObject(o, PHONE.filter { o.has(it) }.toTypedArray())
            val t = d.tasks.firstOrNull { it.clientId == cid && it.deletedAt == null }
            when {
                t == null -> d.tasks += Task(d.nextId++, cid, r.me.id, fields)
                !visible(t, r.me) -> return@post r.error(403, "to zadanie nie jest dla ciebie")
                else -> { t.json = fields; t.editor = r.me.id }
            }
            s.bump()
            r.ok()
        } }

        s.delete("/api/markers/{clientId}") { r ->
            val places = PlacesRoutes.seenBy(s, r.me)
            synchronized(d) {
                val t = d.tasks.firstOrNull { it.clientId == r.params["clientId"] && visible(it, r.me) }
                    ?: return@delete r.error(404, "nie ma takiego zadania")
                // the author, or an admin of the team whose place holds the task
                val teamAdmin = placeOf(t, places)?.teamId?.let { id -> PlacesRoutes.teams(s).any { it.id == id && it.members[r.me.id] == "admin" } } == true
                if (t.author != r.me.id && !teamAdmin) return@delete r.error(403, "usunąć może autor zadania albo admin zespołu")
                t.deletedAt = System.currentTimeMillis()
                s.bump()
                r.ok()
            }
        }

        s.post("/api/markers/{clientId}/share") { r -> synchronized(d) {
            val t = d.tasks.firstOrNull { it.clientId == r.params["clientId"] && visible(it, r.me) }
                ?: return@post r.error(404, "nie ma takiego zadania")
            if (t.author != r.me.id) return@post r.error(403, "udostępnia autor zadania")
            val users = r.json().optJSONArray("users") ?: JSONArray()
            val ids = (0 until users.length()).map { users.getInt(it) }
            if (ids.any { id -> s.users.none { it.id == id } }) return@post r.error(400, "nie ma takiego użytkownika")
            t.shared = ids.distinct() - t.author
            s.bump()
            r.ok()
        } }
    }
}
