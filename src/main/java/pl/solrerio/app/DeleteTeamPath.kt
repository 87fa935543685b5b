package pl.solrerio.app

import android.content.Context

import java.io.IOException

import org.json.JSONObject

// DELETE pod `path`; przy kodzie spoza 2xx błąd z pola "error" albo "HTTP kod".
internal suspend fun deleteTeamPath(context: Context, path: String): Result<Unit> = try {
    val prefs = Prefs(context)
    val (code, body) = Api.request(prefs, "DELETE", path, null)
    // Any 2xx, including 204 with no body, counts as success.
    if (code !in 200..299) {
        // Unparseable or blank bodies give, for example, "HTTP 404".
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: "HTTP $code"
        throw IOException(msg)
    }
    Result.success(Unit)
} catch (e: Throwable) {
    Result.failure(e)
}
