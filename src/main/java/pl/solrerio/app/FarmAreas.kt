/*
 * Stores farm places as JSON in private SharedPreferences and answers which farm contains a given
 * coordinate. save keeps only places of kind "farm" and clears the in-memory cache, so the next
 * find reloads. find checks farms in stored order: a ring of three or more points is tested as a
 * polygon, otherwise the point must lie within radiusM metres of the centre. The first match's
 * name is returned, else null.
 */
package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

import org.json.JSONArray
import org.json.JSONObject

object FarmAreas {
    private class Farm(val name: String, val lat: Double, val lon: Double, val radiusM: Int,
                       val ring: List<DoubleArray>?)  // ring: [lon,lat] lub null = krąg

    @Volatile private var cache: List<Farm>? = null
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("farms", Context.MODE_PRIVATE)

    // Zapis farm — lista: [{name, lat, lon, r, area?}]; brane są tylko miejsca rodzaju "farm"
    fun save(ctx: Context, places: List<UserPlace>) {
        val arr = JSONArray()
        places.filter { it.kind == "farm" }.forEach {
            val o = JSONObject().put("name", it.name).put("lat", it.lat).put("lon", it.lon).put("r", it.radiusM)
            it.area?.let { ring -> o.put("area", JSONArray(ring.map { p -> JSONArray().put(p[0]).put(p[1]) })) }
            arr.put(o)
        }
        prefs(ctx).edit().putString("list", arr.toString()).apply()
        cache = null
    }
    /**
     * Returns the cached list when present; unparsable stored text yields an empty list, and a
     * missing "r" defaults to 300 metres.
     */
    private fun load(ctx: Context): List<Farm> = cache ?: run {
        val arr = runCatching {
            JSONArray(prefs(ctx).getString("list", "[]"))
        }.getOrElse { JSONArray() }
        val list = (0 until arr.length()).map {
            val jo = arr.getJSONObject(it)
            Farm(jo.optString("name"), jo.optDouble("lat"), jo.optDouble("lon"), jo.optInt("r", 300),
                jo.optJSONArray("area")?.let { a -> (0 until a.length()).map { i ->
                    doubleArrayOf(a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1)) } })
        }
        list.also { cache = it }
    }

    fun find(ctx: Context, lat: Double, lon: Double): String? = load(ctx).firstOrNull { f ->
        val ring = f.ring
        if (ring != null && ring.size >= 3) {
            // obrys: czy punkt leży wewnątrz wielokąta
            inside(ring, lon, lat)
        } else {
            // punkt ze środkiem = krąg o promieniu
            val d = FloatArray(1).also { arr -> Location.distanceBetween(f.lat, f.lon, lat, lon, arr) }[0]
            // distanceBetween reports metres, so this compares directly with radiusM.
            d <= f.radiusM
        }
    }?.name

    private fun inside(ring: List<DoubleArray>, x: Double, y: Double): Boolean {
        var inside = false; var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]; val (xj, yj) = ring[j]
            // Ray casting with x as longitude and y as latitude: each edge straddling the point's
            // latitude and crossing to its right flips the result; the straddle test also keeps yj
            // - yi nonzero.
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) inside = !inside
            j = i
        }
        return inside
    }
}
