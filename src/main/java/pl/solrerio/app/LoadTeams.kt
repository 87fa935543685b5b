/*
 * Builds the account's team list on the IO dispatcher. Each team id from Remote.adminTeams is used
 * to fetch that team's hub JSON, and teamInfo turns the hub into a TeamInfo with members, places
 * and document groups.
 */
package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Zespoły konta (GET /api/teams), każdy z centrum zespołu (GET /api/teams/{id}/hub). */
suspend fun loadTeams(ctx: Context): List<TeamInfo> = withContext(Dispatchers.IO) {
    // Hubs are fetched one after another, and getOrThrow makes the first failed hub fail the whole
    // call, so no partial list is returned.
    Remote.adminTeams(ctx).map { t -> teamInfo(fetchTeamHub(ctx, t.id).getOrThrow()) }
}

/**
 * A null array gives an empty range, so a!! runs only when the array is present.
 */
private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

/**
 * Only id is required, and getInt throws if it is missing; other fields fall back to opt defaults
 * such as "", 0, false or role "member".
 */
private fun teamInfo(o: JSONObject) = TeamInfo(
    o.getInt("id"), o.optString("name"), o.str("my_role"),
    objects(o.optJSONArray("members")).map { TeamMemberInfo(it.optString("name"), it.optString("role", "member"), it.optBoolean("me"), it.str("avatar"), it.str("last_seen")) },
    objects(o.optJSONArray("places")).map {
        // optDouble returns NaN for a missing or non-numeric lat or lon, so a place can carry NaN
        // coordinates.
        TeamPlaceInfo(it.optString("name"), it.optString("kind"), it.optDouble("lat"), it.optDouble("lon"),
            it.str("created_by"), it.str("updated_by"), it.optString("updated_at"))
    },
    o.optInt("docs"),
    objects(o.optJSONArray("doc_groups")).map { TeamDocGroup(it.optString("name"), it.optInt("count"), it.optInt("days"), it.optString("last_day")) },
)
