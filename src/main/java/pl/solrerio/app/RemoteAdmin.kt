package pl.solrerio.app

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

// Wywołania administracji, których nie ma w Remote.2.kt: skład zespołu, hasło konta i reguły
// auto-klasyfikacji zespołów.

/** Odpowiedź 200..201 albo IOException z polem "error" (401 → „zły token”). */
private fun adminCall(ctx: Context, method: String, path: String, body: JSONObject?): String {
    val (code, resp) = Api.request(Prefs(ctx), method, path, body?.toString()?.toByteArray())
    if (code !in 200..201) throw IOException(
        runCatching { JSONObject(resp).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: (if (code == 401) "zły token" else "HTTP $code"))
    return resp
}

/** Skład zespołu `id` = `members` (id kont): brakujących dodaje jako członków, pozostałych usuwa. */
fun Remote.adminTeam(ctx: Context, team: JSONObject) {
    val id = team.getInt("id")
    val a = team.getJSONArray("members")
    val want = (0 until a.length()).map { a.getInt(it) }
    val have = adminTeams(ctx).firstOrNull { it.id == id }?.members?.map { it.userId } ?: emptyList()
    (want - have.toSet()).forEach { teamSetMember(ctx, id, it, "member") }
    (have - want.toSet()).forEach { teamRemoveMember(ctx, id, it) }
}

/** Nowe hasło konta (logowanie na stronie serwera). */
fun Remote.adminSetPassword(ctx: Context, id: Int, password: String) {
    adminCall(ctx, "POST", "/api/admin/users/$id/password", JSONObject().put("password", password))
}

/** Zespoły z regułami auto-klasyfikacji: zatwierdzone, proponowane i ostrzeżenia. */
fun Remote.adminAutoRules(ctx: Context): AdminBundle {
    val j = JSONObject(adminCall(ctx, "GET", "/api/admin/auto-rules", null))
    fun rules(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { i ->
        val r = a!!.getJSONObject(i)
        AdminBundle.Rule(r.getInt("id"), r.optString("pattern"), r.optString("target"), r.intOrNull("priority"),
            r.str("source"), r.optJSONObject("evidence")?.let { AdminBundle.Evidence(it.str("theme"), it.str("pattern"), it.str("reason")) })
    }
    val teams = j.optJSONArray("teams") ?: JSONArray()
    return AdminBundle((0 until teams.length()).map { i ->
        val t = teams.getJSONObject(i)
        val mm = t.optJSONArray("members") ?: JSONArray()
        val ww = t.optJSONArray("warnings") ?: JSONArray()
        AdminBundle.Team(t.getInt("id"), t.optString("name"),
            (0 until mm.length()).map { k ->
                val m = mm.getJSONObject(k)
                AdminTeamMember(m.getInt("user_id"), m.optString("name"), m.optString("role", "member"), m.optBoolean("disabled"), m.str("avatar"))
            },
            rules(t.optJSONArray("rules")), rules(t.optJSONArray("proposed_rules")),
            (0 until ww.length()).map { k -> ww.getJSONObject(k).let { AdminBundle.Warning(it.optString("pattern"), it.optString("message")) } })
    })
}

fun Remote.adminApproveAutoRule(ctx: Context, team: Int, rule: Int) {
    adminCall(ctx, "POST", "/api/admin/auto-rules/$team/$rule/approve", null)
}

fun Remote.adminRejectAutoRule(ctx: Context, team: Int, rule: Int) {
    adminCall(ctx, "POST", "/api/admin/auto-rules/$team/$rule/reject", null)
}
