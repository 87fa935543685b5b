package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** Udostępnia znacznik wybranym userom (POST /api/markers/{clientId}/share). */
internal suspend fun shareMarker(
    context: Context,
    marker: Marker,
    sel: SnapshotStateList<Int>
): Result<Unit> = runCatching {
    val prefs = Prefs(context)
    val path = "/api/markers/${marker.clientId}/share"
    // The body is {"users":[ids]}; an empty selection still posts an empty array.
    val body = JSONObject().put("users", JSONArray(sel.toList())).toString().toByteArray()
    val (code, resp) = Api.request(prefs, "POST", path, body)
    // Any non-200 status throws. The message is the body's error field, or "HTTP code" when the
    // body isn't JSON or has no error text.
    if (code != 200) throw IOException(
        runCatching { JSONObject(resp).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code"
    )
}
