package pl.solrerio.app

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/** Lokalna kopia znanych miejsc w SharedPreferences, z cache w pamięci. */
object DocPlaces {
    /**
     * All places live as one JSON string under key "list" in this private file.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("doc_places", Context.MODE_PRIVATE)

    fun save(ctx: Context, places: List<UserPlace>) {
        val arr = JSONArray()
        places.forEach { p ->
            arr.put(
                JSONObject().put("id", p.id).put("name", p.name)
                    .put("lat", p.lat).put("lon", p.lon).put("r", p.radiusM)
                    .also { o ->
                        p.area?.let { ring -> o.put("area", JSONArray(ring.map { JSONArray().put(it[0]).put(it[1]) })) }
                        // Only the first two values of each vertex are stored.
                        p.zone?.let { ring -> o.put("zone", JSONArray(ring.map { JSONArray().put(it[0]).put(it[1]) })) }
                        // A missing team name is written as an empty string; reading turns a blank
                        // name back into null.
                        p.teamId?.let { o.put("team_id", it).put("team_name", p.teamName ?: "") }
                        o.put("kind", p.kind).put("m", p.marginM)
                    }
            )
        }
        // edit applies asynchronously, but later reads already see the new value, so clearing the
        // cache right after is enough.
        synchronized(this) {
            sp(ctx).edit { putString("list", arr.toString()) }
            cache = null
        }
    }

    /**
     * Volatile so a list built on one thread is seen by others; concurrent first reads parse the
     * JSON once under the object's lock, and that result stays cached.
     */
    @Volatile private var cache: List<DocPlace>? = null

    // Lista odbudowywana z JSON-a przy pierwszym odczycie po zapisie.
    fun all(ctx: Context): List<DocPlace> = cache ?: synchronized(this) { cache ?: let {
        // Unparsable stored JSON gives an empty list, which is then cached like any other result.
        val arr = runCatching { JSONArray(sp(ctx).getString("list", "[]")) }.getOrDefault(JSONArray())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val area = o.optJSONArray("area")
            val zone = o.optJSONArray("zone")
            // Missing fields fall back to defaults: id 0, radius 300, margin 0, no team.
            DocPlace(
                o.optInt("id"), o.optString("name"), o.optDouble("lat"), o.optDouble("lon"),
                o.optInt("r", 300),
                area?.let { a -> List(a.length()) { j -> doubleArrayOf(a.getJSONArray(j).getDouble(0), a.getJSONArray(j).getDouble(1)) } },
                if (o.has("team_id")) o.optInt("team_id") else null,
                o.optString("team_name").takeIf { it.isNotBlank() },
                o.optString("kind"), o.optInt("m", 0),
                zone?.let { a -> List(a.length()) { j -> doubleArrayOf(a.getJSONArray(j).getDouble(0), a.getJSONArray(j).getDouble(1)) } },
            )
        }.also { cache = it } }
    }

    /**
     * With duplicate ids, the first one in stored order wins.
     */
    fun byId(ctx: Context, id: Int): DocPlace? = all(ctx).firstOrNull { it.id == id }

    /** Miejsce zawierające punkt GPS; przy kilku wygrywa najbliższy środek. */
    fun at(ctx: Context, lat: Double, lon: Double): DocPlace? =
        all(ctx).filter { it.contains(lat, lon) }.minByOrNull { it.distanceM(lat, lon) }
}
