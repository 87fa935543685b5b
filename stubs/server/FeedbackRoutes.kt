/*
 * Stand-in for the feedback server (api_feedback.php) that the app reaches through Server.client at
 * the team server's address with the account's token; here a part of the team-server stand-in. It
 * stores reports with their images and comments, marks them seen per user, lets an admin change a
 * report's status and reply, and lists them per the query (own reports, all for an admin; by
 * status, "closed" = not open). Unread = changed by someone else since the user last saw it.
 * Data: [FeedbackRoutes.data] (state "feedback"); [FeedbackRoutes.act] is the POST of a user.
 */
package pl.solrerio.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class FeedbackRec(val id: Int, val clientId: String, val owner: User, val fields: JSONObject, val images: List<ByteArray>, val createdAt: String) {
    var status = "open"
    var reply = ""
    var repliedAt = ""
    val comments = mutableListOf<JSONObject>()
    val changes = mutableListOf<Pair<Int, Int>>()   // (kto, numer zmiany)
    val seen = HashMap<Int, Int>()                  // użytkownik → numer zmiany, którą widział
    fun unread(u: User) = changes.any { (who, n) -> who != u.id && n > (seen[u.id] ?: 0) }
}

class FeedbackData {
    val reports = mutableListOf<FeedbackRec>()
    var change = 0
}

object FeedbackRoutes {
    fun data(s: TeamServer) = s.state("feedback") { FeedbackData() }

    private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now() = LocalDateTime.now().format(FMT)
    private fun error(code: Int, msg: String) = Resp(code, JSONObject().put("error", msg).toString())

    fun routes(s: TeamServer) {
        s.get("/api_feedback.php") { r ->
            val d = data(s)
            synchronized(d) {
                val visible = d.reports.filter { r.me.isAdmin || it.owner.id == r.me.id }
                r.query["image"]?.let { id ->
                    val img = visible.firstOrNull { it.id == id.toInt() }?.images?.getOrNull(r.query["n"]?.toInt() ?: 0)
                        ?: return@get r.error(404, "nie ma zdjęcia")
                    return@get Resp(200, "", "image/jpeg", img)
                }
                val st = r.query["status"].orEmpty()
                r.ok(JSONObject().put("items", JSONArray(visible
                    .filter { st.isEmpty() || (if (st == "closed") it.status != "open" else it.status == st) }
                    .sortedByDescending { it.id }.map { json(it, r.me) })))
            }
        }
        s.post("/api_feedback.php") { r -> act(s, r.me, r.json()) }
    }

    /** One POST of [u]: add (the same client_id again gives the same report), seen, comment; status and reply (admin). */
    fun act(s: TeamServer, u: User, j: JSONObject): Resp {
        val d = data(s)
        synchronized(d) {
            val action = j.optString("action")
            if (action == "add") {
                val cid = j.optString("client_id")
                val rec = d.reports.firstOrNull { it.owner.id == u.id && it.clientId == cid && cid.isNotEmpty() } ?: run {
                    if (j.optString("title").isBlank() && j.optString("body").isBlank()) return error(400, "puste zgłoszenie")
                    val imgs = j.optJSONArray("images") ?: JSONArray()
                    val fields = JSONObject()
                    for (k in listOf("kind", "area", "title", "body", "screen", "source", "app_version", "device")) fields.put(k, j.optString(k))
                    FeedbackRec((d.reports.maxOfOrNull { it.id } ?: 0) + 1, cid, u, fields,
                        List(imgs.length()) { Base64.getDecoder().decode(imgs.getString(it)) }, now())
                        .also { it.changes += u.id to ++d.change; d.reports += it }
                }
                return Resp(200, JSONObject().put("ok", true).put("id", rec.id).toString())
            }
            val rec = d.reports.firstOrNull { it.id == j.optInt("id") && (u.isAdmin || it.owner.id == u.id) }
                ?: return error(404, "nie ma zgłoszenia")
            when (action) {
                "seen" -> rec.seen[u.id] = d.change
                "comment" -> rec.comments += JSONObject().put("id", rec.comments.size + 1).put("created_at", now())
                    .put("body", j.optString("body")).put("has_image", 0).put("user_id", u.id)
                "status", "reply" -> {
                    if (!u.isAdmin) return error(403, "tylko dla administratora")
                    if (action == "status") rec.status = j.optString("status").ifBlank { return error(400, "brak statusu") }
                    else { rec.reply = j.optString("reply"); rec.repliedAt = now() }
                }
                else -> return error(400, "nieznana akcja")
            }
            if (action != "seen") rec.changes += u.id to ++d.change
            return Resp(200, JSONObject().put("ok", true).toString())
        }
    }

    private fun json(r: FeedbackRec, me: User) = JSONObject(r.fields.toString())
        .put("id", r.id).put("status", r.status).put("reply", r.reply).put("replied_at", r.repliedAt)
        .put("created_at", r.createdAt).put("has_image", r.images.size).put("unread", if (r.unread(me)) 1 else 0)
        .put("user_id", r.owner.id).put("user_name", r.owner.name).put("comment_list", JSONArray(r.comments))
}
