/*
 * Team server stand-in, the app shell's endpoints: the device pulse (POST /api/device/pulse: the
 * phone's telemetry is kept per account and device; the answer carries the server's maintenance
 * window and the app build codes) and the account's colour scheme (POST /api/me/theme, echoed as
 * `theme` in GET /api/me).
 */
package pl.solrerio.stub

import org.json.JSONObject

object ShellRoutes {
    /** A maintenance window that the server's operator announces; the pulse answers with the minutes left. */
    class Maint(val until: Long, val reason: String)

    /** Last pulse by "userId/device", with the time it came. */
    fun pulses(s: TeamServer) = s.state("pulses") { LinkedHashMap<String, Pair<Long, JSONObject>>() }
    /** The account's colour scheme by user id. */
    fun themes(s: TeamServer) = s.state("themes") { HashMap<Int, JSONObject>() }
    /** Build codes the pulse hands out: min_app, stable_code, beta_code. */
    fun codes(s: TeamServer) = s.state("appCodes") { LinkedHashMap<String, Long>() }
    private fun window(s: TeamServer) = s.state("maint") { arrayOfNulls<Maint>(1) }
    /** Announces a break of [minutes] from now (0 ends it). */
    fun maint(s: TeamServer, minutes: Int, reason: String) =
        window(s).set(0, if (minutes > 0) Maint(System.currentTimeMillis() + minutes * 60_000L, reason) else null)

    fun routes(s: TeamServer) {
        s.post("/api/device/pulse") { r ->
            val j = r.json()
            val p = pulses(s)
            synchronized(p) { p["${r.me.id}/${j.optString("device")}"] = System.currentTimeMillis() to j }
            val out = JSONObject()
            window(s)[0]?.let { m ->
                val left = ((m.until - System.currentTimeMillis()) / 60_000L).toInt()
                out.put("maint", if (left > 0) JSONObject().put("left_min", left).put("reason", m.reason) else JSONObject.NULL)
            }
            codes(s).forEach { (k, v) -> out.put(k, v) }
            r.ok(out)
        }

        s.post("/api/me/theme") { r ->
            val t = r.text.trim()
            synchronized(themes(s)) { if (t == "null") themes(s).remove(r.me.id) else themes(s)[r.me.id] = JSONObject(t) }
            r.ok()
        }
        s.meFields += { u, o -> synchronized(themes(s)) { themes(s)[u.id] }?.let { o.put("theme", it) } }
    }
}
