/*
 * Supplies the car screens with a place list, storm alert labels and a current position, and each
 * call falls back instead of throwing. Places from a successful remote fetch are mirrored as JSON
 * under "places" in the "car" preferences and read back from there when the fetch fails. location
 * can block for up to 8 s in Tasks.await, so it must be called off the main thread.
 */
package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

internal object CarData {

    /** Lista obiektów: z API gdy dostępne (+ cache), inaczej ostatnia zapamiętana. Bool = czy z cache. */
    fun places(ctx: Context): Pair<List<CarPlace>, Boolean> {
        // Any exception from Remote.places counts as having no fresh data.
        val fresh = runCatching { Remote.places(ctx) }.getOrNull()
        if (fresh != null) {
            val list = fresh.map { CarPlace(it.id, it.name, it.kind, it.lat, it.lon, it.markersTodo, it.areaHa) }
            val arr = JSONArray()
            list.forEach { p ->
                arr.put(JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind)
                    .put("lat", p.lat).put("lon", p.lon).put("todo", p.markersTodo)
                    .put("ha", p.areaHa ?: JSONObject.NULL))
            }
            // Each successful fetch replaces the whole cache, and apply writes it asynchronously.
            sp(ctx).edit().putString("places", arr.toString()).apply()
            return list to false
        }
        // A missing or unparsable cache gives an empty list, which is still flagged as cached
        // (true).
        val arr = runCatching { JSONArray(sp(ctx).getString("places", "[]")) }.getOrDefault(JSONArray())
        val cached = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CarPlace(o.getInt("id"), o.optString("name"), o.optString("kind"),
                o.getDouble("lat"), o.getDouble("lon"), o.optInt("todo"),
                if (o.isNull("ha")) null else o.optDouble("ha"))
        }
        return cached to true
    }

    /**
     * place_id → krótka etykieta alertu burzy. Pusta mapa przy błędzie lub braku sieci –
     * alerty to tylko dodatek.
     */
    fun storms(ctx: Context): Map<Int, String> = runCatching {
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/storm-alerts?min=2", null)
        // Any non-200 status, or a response without an alerts array, yields an empty map.
        if (code != 200) return@runCatching emptyMap()
        val arr = JSONObject(body).optJSONArray("alerts") ?: return@runCatching emptyMap()
        (0 until arr.length()).mapNotNull { i ->
            val a = arr.getJSONObject(i)
            // Alerts without a place_id are dropped. With duplicate place_ids, toMap keeps the
            // last one.
            if (a.isNull("place_id")) return@mapNotNull null
            // Level 3 or higher gives the storm label, and lower levels give the possible-storm
            // label. A non-blank "at" is appended, so level 3 with at "14:00" becomes "⛈️ burza od
            // 14:00".
            a.getInt("place_id") to (if (a.optInt("level") >= 3) "⛈️ burza" else "⚡ możliwa burza") +
                (a.optString("at").takeIf { it.isNotBlank() }?.let { " od $it" } ?: "")
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Pozycja dla listy „blisko mnie”: ostatni fix z [RecentFixes] (nie starszy niż 5 min),
     * inaczej lastLocation (czekamy max 8 s), inaczej null.
     */
    fun location(ctx: Context): Location? =
        RecentFixes.best(300_000L)?.first
            ?: runCatching {
                // Without coarse location permission this returns null. A timeout or other failure
                // in Tasks.await is caught and also gives null.
                if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) return@runCatching null
                Tasks.await(LocationServices.getFusedLocationProviderClient(ctx).lastLocation,
                    8, TimeUnit.SECONDS)
            }.getOrNull()

    private fun sp(ctx: Context) = ctx.getSharedPreferences("car", Context.MODE_PRIVATE)
}
