package pl.solrerio.app

import android.content.Context

/** Zespoły z regułami auto-klasyfikacji (GET /api/admin/auto-rules). */
data class AdminBundle(val teams: List<Team>) {
    data class Team(
        val id: Int, val name: String, val members: List<AdminTeamMember>,
        val rules: List<Rule>, val proposedRules: List<Rule>, val warnings: List<Warning>,
    )
    data class Rule(val id: Int, val pattern: String, val target: String, val priority: Int?, val source: String?, val evidence: Evidence?)
    data class Evidence(val theme: String?, val pattern: String?, val reason: String?)
    data class Warning(val pattern: String, val message: String)
}

/** Uprawnienie do zakładek administratora (token z Prefs, sprawdza je serwer). */
class AdminAuth

/**
 * Akcja administratora w tle, w kontekście aplikacji: status „…”, potem [ok] albo „Nie udało się: …”.
 * Druga akcja w trakcie pierwszej jest pomijana.
 */
internal fun adminApply(status: () -> String, setStatus: (String) -> Unit, ok: String, block: (Context) -> Unit) {
    val ctx = Api.appCtx ?: return
    if (status() == "…") return
    setStatus("…")
    Thread { setStatus(runCatching { block(ctx) }.fold({ ok }, { "Nie udało się: ${it.message}" })) }.start()
}
