/*
 * Fetches admin-only server views as JSON and maps them into Kotlin values. Every public call goes
 * through get, which returns the parsed body only on HTTP 200 and otherwise throws IOException.
 */
package pl.solrerio.app

import android.content.Context
import java.io.IOException
import org.json.JSONObject

// Widoki serwera (tylko admin).
object SrvApi {
    private fun get(ctx: Context, path: String): JSONObject {
        val (code, body) = Api.request(Prefs(ctx), "GET", path, null)
        if (code != 200) {
            // A non-JSON or blank error body gives no message, so the text falls back to "HTTP
            // <code>".
            val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
            throw IOException(msg?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        // A 200 response whose body isn't a JSON object throws JSONException here.
        return JSONObject(body)
    }

    fun status(ctx: Context): JSONObject = get(ctx, "/api/admin/status")

    fun clients(ctx: Context): Pair<List<SrvClient>, Int?> {
        val j = get(ctx, "/api/admin/devices")
        val a = j.optJSONArray("devices")
        // A missing "devices" array gives an empty range, so a!! runs only when a is non-null.
        val list = (0 until (a?.length() ?: 0)).map { i ->
            val o = a!!.getJSONObject(i)
            SrvClient(
                userId = o.optInt("user_id"),
                name = o.optString("name"),
                device = o.optString("device"),
                appVersion = o.optString("app_version"),
                appCode = o.optInt("app_code"),
                lastUsed = o.optString("last_used"),
                pulseAt = o.optString("pulse_at"),
                recording = o.optJSONObject("pulse")?.optBoolean("recording") ?: false,
                lastUpload = o.optString("last_upload"),
            )
        }
        // optInt gives 0 when "latest_code" is absent, so the second value is never null here.
        return list to j.optInt("latest_code")
    }

    fun logs(ctx: Context, n: Int): List<String> {
        val j = get(ctx, "/api/admin/logs?n=$n")
        // A missing "lines" array gives an empty list; n is placed in the query as given.
        val a = j.optJSONArray("lines") ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }
}
