/*
 * Fetches a team's hub via Api.request, returning the parsed JSON or any thrown error, including
 * non-200 codes, as a Result.
 */
package pl.solrerio.app

import android.content.Context

import java.io.IOException

import org.json.JSONObject

// GET /api/teams/{id}/hub: JSON drużyny.
internal suspend fun fetchTeamHub(context: Context, teamId: Int): Result<JSONObject> = try {
    val prefs = Prefs(context)
    val (code, body) = Api.request(prefs, "GET", "/api/teams/$teamId/hub", null)
    // Only 200 passes, so a 204 also fails.
    if (code != 200) {
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: "HTTP $code"
        throw IOException(msg)
    }
    Result.success(JSONObject(body))
} catch (e: Throwable) {
    Result.failure(e)
}
