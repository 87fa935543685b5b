/*
 * Wraps the duty endpoints of the server API, building a fresh Prefs from the context on every
 * call and sending it to Api.request with a method, path and optional UTF-8 JSON body. list turns
 * a JSON array into Duty objects, add, edit and delete only check the status code, and today reads
 * two flags and an optional next date. Failures surface as IOException, whose message is either
 * the server's "error" text or "HTTP <code>".
 */
package pl.solrerio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.LocalDate

/** Dyżury — dane z API (/api/duties*). */
object DutyApi {

    fun list(ctx: Context, from: LocalDate, to: LocalDate): List<Duty> {
        // Dates go into the query as ISO yyyy-MM-dd, which is what LocalDate.toString produces.
        val (code, body) = Api.request(
            Prefs(ctx), "GET", "/api/duties?from=$from&to=$to", null
        )
        if (code != 200) {
            throw IOException(if (code == 404) "serwer jeszcze tego nie obsługuje – zaktualizuj Odina" else "HTTP $code")
        }
        val a = JSONArray(body)
        val out = ArrayList<Duty>(a.length())
        for (i in 0 until a.length()) {
            // Only id is read with getInt, so a missing id throws; other fields fall back to 0, ""
            // or false. Dates keep their first 10 characters, so a date-time value is reduced to
            // its date part, and a missing date parses "" and throws.
            val o = a.getJSONObject(i)
            out.add(
                Duty(
                    id = o.getInt("id"),
                    teamId = o.optInt("team_id"),
                    team = o.optString("team"),
                    userId = o.optInt("user_id"),
                    user = o.optString("user"),
                    from = LocalDate.parse(o.optString("from").take(10)),
                    to = LocalDate.parse(o.optString("to").take(10)),
                    note = o.optString("note"),
                    mine = o.optBoolean("mine"),
                    canEdit = o.optBoolean("can_edit"),
                )
            )
        }
        return out
    }

    /** Dodaje dyżur. userId null = bez pola user_id. Rzuca wyjątkiem z komunikatem. */
    fun add(ctx: Context, teamId: Int, userId: Int?, from: LocalDate, to: LocalDate, note: String) {
        // The apply block adds user_id only when it is non-null, so the key is left out rather
        // than sent as null.
        val body = JSONObject()
            .put("team_id", teamId)
            .put("from", from.toString())
            .put("to", to.toString())
            .put("note", note)
            .apply { if (userId != null) put("user_id", userId) }
            .toString().toByteArray(Charsets.UTF_8)
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/duties", body)
        if (code !in 200..201) {
            // Uses the body's "error" field when the body parses as JSON and that field is
            // non-blank; otherwise, for example a 409 with a plain-text body, the message becomes
            // "HTTP 409".
            throw IOException(runCatching { JSONObject(resp).optString("error") }.getOrNull().takeUnless { it.isNullOrBlank() } ?: "HTTP $code")
        }
    }

    /** Edytuje dyżur. Rzuca wyjątkiem z komunikatem z API albo kodem HTTP. */
    fun edit(ctx: Context, id: Int, from: LocalDate, to: LocalDate, note: String) {
        val body = JSONObject()
            .put("from", from.toString())
            .put("to", to.toString())
            .put("note", note)
            .toString().toByteArray(Charsets.UTF_8)
        // Edit sends no team_id or user_id, only dates and note.
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/duties/$id", body)
        if (code !in 200..201) {
            throw IOException(runCatching { JSONObject(resp).optString("error") }.getOrNull().takeUnless { it.isNullOrBlank() } ?: "HTTP $code")
        }
    }

    /** Usuwa dyżur. Rzuca wyjątkiem przy błędzie. */
    fun delete(ctx: Context, id: Int) {
        val (code, resp) = Api.request(Prefs(ctx), "DELETE", "/api/duties/$id", null)
        if (code !in 200..201) {
            throw IOException(runCatching { JSONObject(resp).optString("error") }.getOrNull().takeUnless { it.isNullOrBlank() } ?: "HTTP $code")
        }
    }

    /**
     * Zwraca (today, tomorrow, next) z /api/duties/today.
     * next=null, gdy pole jest puste, "null" albo nie daje się sparsować jako data.
     * Rzuca IOException, gdy kod odpowiedzi jest inny niż 200.
     */
    fun today(ctx: Context): Triple<Boolean, Boolean, LocalDate?> {
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/duties/today", null)
        if (code != 200) throw IOException("HTTP $code")
        val o = JSONObject(body)
        // org.json's optString can yield the literal text "null" for a JSON null, so that string
        // is treated like an empty value.
        val next = o.optString("next").let { if (it.isNullOrBlank() || it == "null") null else it }
        return Triple(
            o.optBoolean("today"),
            o.optBoolean("tomorrow"),
            next?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() },
        )
    }
}
