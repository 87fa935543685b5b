/*
 * Wraps the HTTP calls for source cards. list builds a query string, GETs it and maps each JSON
 * item to a NoteItem. create, update, delete and photoMeta send JSON bodies and rely on check to
 * turn failures into HttpError. Each call goes through Api.request with a fresh Prefs built from
 * the given Context, and nothing is kept between calls.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** API kart źródłowych (/api/notes) — lista z filtrami oraz zapis, edycja i usuwanie kart. */
object NotesApi {

    /**
     * Accepts only 200 and 201. Otherwise it throws with the body's "error" field if the body
     * parses as JSON and that field is non-blank, or else with a message such as "HTTP 500".
     */
    private fun check(code: Int, text: String) {
        if (code !in 200..201) {
            val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
            throw HttpError(code, msg?.ifBlank { null } ?: "HTTP $code")
        }
    }

    /** Lista kart. type = null (wszystkie typy); mine = tylko moje; q = szukaj (pomijane, gdy puste); sort = kolejność. */
    fun list(ctx: Context, type: String?, placeId: Int?, from: String?, q: String, mine: Boolean, sort: String): Pair<List<NoteItem>, Int> {
        // The limit is fixed at 300, so the returned total can exceed the number of items. sort is
        // appended unencoded, while from and q are URI-encoded.
        val qs = StringBuilder("/api/notes?limit=300&sort=$sort")
        if (type != null) qs.append("&type=").append(type)
        if (placeId != null) qs.append("&place_id=").append(placeId)
        if (from != null) qs.append("&from=").append(Uri.encode(from))
        if (mine) qs.append("&mine=1")
        if (q.isNotBlank()) qs.append("&q=").append(Uri.encode(q.trim()))
        val (code, body) = Api.request(Prefs(ctx), "GET", qs.toString(), null)
        // Unlike the write calls, any non-200 code here raises a plain IOException, and the error
        // body is ignored.
        if (code != 200) throw IOException("HTTP $code")
        val obj = JSONObject(body)
        val arr = obj.getJSONArray("items")
        val out = ArrayList<NoteItem>(arr.length())
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            val sharedArr = it.optJSONArray("shared_with")
            // A missing shared_with array yields an empty list; otherwise each entry becomes an
            // (id, name) pair.
            val sharedWith = if (sharedArr == null) emptyList()
            else (0 until sharedArr.length()).map {
                val u = sharedArr.getJSONObject(it)
                u.getInt("id") to u.optString("name")
            }
            out += NoteItem(
                kind = it.optString("kind"),
                id = it.getInt("id"),
                clientId = it.optString("client_id"),
                placeId = if (it.isNull("place_id")) null else it.optInt("place_id"),
                place = if (it.isNull("place")) null else it.optString("place").ifBlank { null },
                text = if (it.isNull("text")) "" else it.optString("text"),
                at = runCatching { OffsetDateTime.parse(it.optString("at")).toInstant().toEpochMilli() }.getOrDefault(0L),
                author = if (it.isNull("author")) "" else it.optString("author"),
                mine = it.optBoolean("mine", true),
                doc = it.optBoolean("doc", false),
                shared = it.optBoolean("shared", false),
                sharedWith = sharedWith,
            )
        }
        return out to obj.optInt("total")
    }

    /** Zapis nowej karty źródłowej. sharedWith: null = pole pominięte w żądaniu. */
    fun create(ctx: Context, placeId: Int?, body: String, sharedWith: List<Int>? = null) {
        val payload = JSONObject()
            .put("client_id", UUID.randomUUID().toString())
            .put("body", body)
            .put("place_id", placeId ?: JSONObject.NULL)
        if (sharedWith != null) payload.put("shared_with", JSONArray(sharedWith))
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/notes", payload.toString().toByteArray(Charsets.UTF_8))
        check(code, resp)
    }

    /** Edytuj istniejącą kartę. */
    fun update(ctx: Context, id: Int, placeId: Int?, body: String, sharedWith: List<Int>? = null) {
        val payload = JSONObject().put("body", body).put("place_id", placeId ?: JSONObject.NULL)
        if (sharedWith != null) payload.put("shared_with", JSONArray(sharedWith))
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/notes/$id", payload.toString().toByteArray(Charsets.UTF_8))
        check(code, resp)
    }

    /** Usuń kartę źródłową. */
    fun delete(ctx: Context, id: Int) {
        val (code, resp) = Api.request(Prefs(ctx), "DELETE", "/api/notes/$id", null)
        check(code, resp)
    }

    /** Podpis pod zdjęciem i powiązanie zdjęcia z miejscem (place_id). */
    fun photoMeta(ctx: Context, id: Int, placeId: Int?, caption: String) {
        val p = JSONObject().put("caption", caption).put("place_id", placeId ?: JSONObject.NULL)
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/photos/$id/meta", p.toString().toByteArray(Charsets.UTF_8))
        check(code, resp)
    }
}
