package pl.solrerio.app

import android.content.Context
import android.net.Uri
import java.io.IOException
import org.json.JSONArray

// Dokumenty zespołu dla miejsca (po team_place_id albo po nazwie miejsca);
// null, gdy pobranie się nie powiedzie.
internal suspend fun loadTeamPlaceDocsFull(ctx: Context, teamId: Int, req: TeamPlaceGalleryReq): List<Photo>? = runCatching {
    val ep = buildString {
        append("/api/team-docs?team_id=").append(teamId)
        // teamPlaceId wins when set; the place name is used only when it is null, URL-encoded so
        // spaces or '&' cannot break the query.
        if (req.teamPlaceId != null) append("&team_place_id=").append(req.teamPlaceId)
        else append("&place_name=").append(Uri.encode(req.placeName))
    }
    val (code, body) = Api.request(Prefs(ctx), "GET", ep, null)
    // Any non-200 code throws, so the caller gets null, never a partial list.
    if (code != 200) throw IOException("HTTP $code")
    val arr = JSONArray(body)
    (0 until arr.length()).map { docPhotoFromJson(arr.getJSONObject(it), req.placeName) }
}.getOrNull()
