package pl.solrerio.app

import android.content.Context
import java.io.IOException
import org.json.JSONObject

suspend fun deleteTeamDoc(ctx: Context, photo: Photo): Result<Unit> = runCatching {
    val (code, body) = Api.request(Prefs(ctx), "DELETE", "/api/team-docs/${photo.id}", null)
    if (code !in 200..299) {
        // A body that is not JSON, or JSON without "error", falls back to "HTTP code".
        throw IOException(runCatching { JSONObject(body).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code")
    }
}
