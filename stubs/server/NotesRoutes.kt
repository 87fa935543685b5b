/*
 * Stand-in team server, notes and photos part: notes ("karty źródłowe", /api/notes), photos of
 * places, tasks and notes (/api/photos: JPEG upload with its metadata in the query, list by target,
 * caption, delete) and the team's photo documentation (/api/team-docs: upload, list by team place or
 * place name, delete). It stores the bytes it receives and serves them back; deleted notes and photos
 * stay as deleted (Kosz). Data: [NotesRoutes.data] (state "notes").
 */
package pl.solrerio.stub

import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class NoteRec(val id: Int, val clientId: String, val owner: User, var body: String, var placeId: Int?,
              var sharedWith: List<Int>, val at: Long) { var deletedAt: Long? = null }

/** A photo ([team] = team documentation) with its JPEG bytes. */
class PhotoRec(val id: Int, val clientId: String, val owner: User, val bytes: ByteArray, var placeId: Int?,
               val marker: String?, val takenAt: Long, val lat: Double?, val lon: Double?, var caption: String?,
               val team: Boolean) { var deletedAt: Long? = null }

class NotesData {
    val notes = mutableListOf<NoteRec>()
    val photos = mutableListOf<PhotoRec>()
    var nextId = 1
}

object NotesRoutes {
    fun data(s: TeamServer) = s.state("notes") { NotesData() }

    /** The place's name from the places part ([PlacesRoutes.data]); none for no place or one it doesn't know. */
    private fun placeName(s: TeamServer, id: Int?): Any = id?.let { i ->
        PlacesRoutes.data(s).let { d -> synchronized(d) { d.places.firstOrNull { it.id == i }?.name } }
    } ?: JSONObject.NULL

    private fun intParam(v: String?): Int? = v?.takeIf { it.isNotBlank() }?.toInt()

    private fun photoJson(s: TeamServer, p: PhotoRec, me: User) = JSONObject().put("id", p.id).put("client_id", p.clientId)
        .put("taken_at", TeamServer.iso(p.takenAt)).put("author", p.owner.name).put("mine", p.owner.id == me.id)
        .put("doc", p.team).put("place", placeName(s, p.placeId))

    // Upload of a JPEG with its metadata in the query; the same client_id again gives the same photo.
    private fun upload(s: TeamServer, r: Req, team: Boolean): Resp {
        if (r.body.isEmpty()) return r.error(400, "brak zdjęcia")
        val cid = r.query["client_id"].orEmpty().ifBlank { return r.error(400, "brak client_id") }
        val placeId = intParam(r.query["place_id"])
        if (team && placeId == null) return r.error(400, "brak place_id")
        val d = data(s)
        val rec = synchronized(d) {
            d.photos.firstOrNull { it.clientId == cid && it.owner.id == r.me.id } ?: PhotoRec(d.nextId++, cid, r.me, r.body,
                placeId, r.query["marker"]?.ifBlank { null }, r.query["taken_at"]?.let { TeamServer.ms(it) } ?: System.currentTimeMillis(),
                r.query["lat"]?.toDouble(), r.query["lon"]?.toDouble(),
                (if (team) r.query["note"] else r.query["caption"])?.ifBlank { null }, team).also { d.photos += it }
        }
        s.bump()
        return r.ok(JSONObject().put("id", rec.id))
    }

    private fun find(s: TeamServer, r: Req, team: Boolean): PhotoRec? = data(s).let { d ->
        synchronized(d) { d.photos.firstOrNull { it.id == r.params["id"]!!.toInt() && it.team == team && it.deletedAt == null } }
    }

    private fun remove(s: TeamServer, r: Req, team: Boolean): Resp {
        val p = find(s, r, team) ?: return r.error(404, "nie ma takiego zdjęcia")
        if (p.owner.id != r.me.id && !r.me.isAdmin) return r.error(403, "to zdjęcie dodał ktoś inny")
        p.deletedAt = System.currentTimeMillis()
        s.bump()
        return r.ok()
    }

    fun routes(s: TeamServer) {
        s.get("/api/notes") { r ->
            val d = data(s)
            val me = r.me
            val type = r.query["type"].orEmpty()
            val placeId = intParam(r.query["place_id"])
            val from = r.query["from"]?.let { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
            val q = r.query["q"]?.trim()?.lowercase().orEmpty()
            val items = synchronized(d) {
                d.notes.filter { it.deletedAt == null && (it.owner.id == me.id || me.id in it.sharedWith) }.map { n ->
                    Triple(n.at, n.placeId, JSONObject().put("kind", "note").put("id", n.id).put("client_id", n.clientId)
                        .put("place_id", n.placeId ?: JSONObject.NULL).put("place", placeName(s, n.placeId)).put("text", n.body)
                        .put("at", TeamServer.iso(n.at)).put("author", n.owner.name).put("mine", n.owner.id == me.id)
                        .put("doc", false).put("shared", n.sharedWith.isNotEmpty())
                        .put("shared_with", JSONArray(n.sharedWith.map { id ->
                            JSONObject().put("id", id).put("name", s.users.firstOrNull { it.id == id }?.name.orEmpty())
                        })))
                } + d.photos.filter { !it.team && it.deletedAt == null && it.owner.id == me.id }.map { p ->
                    Triple(p.takenAt, p.placeId, photoJson(s, p, me).put("kind", "photo").put("place_id", p.placeId ?: JSONObject.NULL)
                        .put("text", p.caption ?: JSONObject.NULL).put("at", TeamServer.iso(p.takenAt)))
                }
            }.filter { (at, pid, o) ->
                (type.isEmpty() || o.getString("kind") == type) &&
                    (placeId == null || (if (placeId == 0) pid == null else pid == placeId)) &&
                    (from == null || at >= from) && (r.query["mine"] != "1" || o.getBoolean("mine")) &&
                    (q.isEmpty() || o.optString("text").lowercase().contains(q))
            }.let { l -> if (r.query["sort"] == "old") l.sortedBy { it.first } else l.sortedByDescending { it.first } }
            val limit = intParam(r.query["limit"]) ?: 300
            r.ok(JSONObject().put("items", JSONArray(items.take(limit).map { it.third })).put("total", items.size))
        }

        s.post("/api/notes") { r ->
            val j = r.json()
            val body = j.optString("body").trim().ifBlank { return@post r.error(400, "pusta notatka") }
            val cid = j.optString("client_id")
            val d = data(s)
            val n = synchronized(d) {
                d.notes.firstOrNull { it.clientId == cid && it.owner.id == r.me.id } ?: NoteRec(d.nextId++, cid, r.me, body,
                    if (j.isNull("place_id")) null else j.getInt("place_id"), ids(j.optJSONArray("shared_with")),
                    System.currentTimeMillis()).also { d.notes += it }
            }
            s.bump()
            r.ok(JSONObject().put("id", n.id))
        }

        s.post("/api/notes/{id}") { r ->
            val d = data(s)
            val n = synchronized(d) { d.notes.firstOrNull { it.id == r.params["id"]!!.toInt() && it.deletedAt == null } }
                ?: return@post r.error(404, "nie ma takiej notatki")
            if (n.owner.id != r.me.id) return@post r.error(403, "to notatka kogoś innego")
            val j = r.json()
            n.body = j.optString("body").trim().ifBlank { return@post r.error(400, "pusta notatka") }
            n.placeId = if (j.isNull("place_id")) null else j.getInt("place_id")
            if (j.has("shared_with")) n.sharedWith = ids(j.optJSONArray("shared_with"))
            s.bump()
            r.ok()
        }

        s.delete("/api/notes/{id}") { r ->
            val d = data(s)
            val n = synchronized(d) { d.notes.firstOrNull { it.id == r.params["id"]!!.toInt() && it.deletedAt == null } }
                ?: return@delete r.error(404, "nie ma takiej notatki")
            if (n.owner.id != r.me.id) return@delete r.error(403, "to notatka kogoś innego")
            n.deletedAt = System.currentTimeMillis()
            s.bump()
            r.ok()
        }

        s.post("/api/photos") { r -> upload(s, r, team = false) }

        s.get("/api/photos") { r ->
            val placeId = intParam(r.query["place_id"])
            val marker = r.query["marker"]
            if (placeId == null && marker == null) return@get r.error(400, "brak place_id albo marker")
            val d = data(s)
            val list = synchronized(d) {
                d.photos.filter { !it.team && it.deletedAt == null && (if (placeId != null) it.placeId == placeId else it.marker == marker) }
            }.sortedByDescending { it.takenAt }
            r.ok(JSONArray(list.map { photoJson(s, it, r.me) }))
        }

        s.get("/api/photos/{id}") { r ->
            find(s, r, false)?.let { Resp(200, "", "image/jpeg", it.bytes) } ?: r.error(404, "nie ma takiego zdjęcia")
        }

        s.post("/api/photos/{id}/meta") { r ->
            val p = find(s, r, false) ?: return@post r.error(404, "nie ma takiego zdjęcia")
            if (p.owner.id != r.me.id) return@post r.error(403, "to zdjęcie dodał ktoś inny")
            val j = r.json()
            p.caption = j.optString("caption").trim().ifBlank { null }
            p.placeId = if (j.isNull("place_id")) null else j.getInt("place_id")
            s.bump()
            r.ok()
        }

        s.delete("/api/photos/{id}") { r -> remove(s, r, team = false) }

        s.post("/api/team-docs") { r -> upload(s, r, team = true) }

        s.get("/api/team-docs") { r ->
            val teamId = intParam(r.query["team_id"])
            val placeId = intParam(r.query["team_place_id"])
            val name = r.query["place_name"]
            val d = data(s)
            if (teamId == null) return@get r.error(400, "brak team_id")
            if (!r.me.isAdmin && AdminRoutes.teams(s).none { it.id == teamId && r.me.id in it.members }) return@get r.error(403, "nie należysz do tego zespołu")
            val list = synchronized(d) { d.photos.filter { it.team && it.deletedAt == null } }.filter { p ->
                if (placeId != null) p.placeId == placeId else placeName(s, p.placeId) == name
            }.sortedByDescending { it.takenAt }
            r.ok(JSONArray(list.map { photoJson(s, it, r.me) }))
        }

        s.get("/api/team-docs/{id}") { r ->
            find(s, r, true)?.let { Resp(200, "", "image/jpeg", it.bytes) } ?: r.error(404, "nie ma takiego zdjęcia")
        }

        s.delete("/api/team-docs/{id}") { r -> remove(s, r, team = true) }
    }

    private fun ids(a: JSONArray?): List<Int> = if (a == null) emptyList() else (0 until a.length()).map { a.getInt(it) }
}
