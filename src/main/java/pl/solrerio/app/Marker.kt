/*
 * Defines the task record that travels between phone and server as JSON. new creates a local task
 * with a random UUID clientId, toJson writes every field except pending, and fromJson reads an
 * object back with pending supplied by the caller. Times are epoch milliseconds in memory and
 * ISO-8601 instants in JSON.
 */
package pl.solrerio.app

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zadanie (znacznik) w punkcie mapy. Identyfikuje je [clientId] nadany w telefonie; [id] to numer
 * z serwera (0, dopóki serwer go nie nadał). [pending] = lokalna kopia czekająca na wysłanie
 * (nie idzie w JSON-ie). Czasy w JSON-ie jako ISO z przesunięciem, jak w całym API.
 */
data class Marker(
    val clientId: String,
    val lat: Double,
    val lon: Double,
    val accuracyM: Double? = null,
    val note: String = "",
    val status: String = "todo",
    val whole: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val doneAt: Long? = null,
    val id: Int = 0,
    val placeId: Int? = null,
    val placeName: String? = null,
    val mine: Boolean = true,
    val author: String? = null,
    val updatedBy: String? = null,
    val sharedWith: List<Pair<Int, String>> = emptyList(),
    val photos: Int = 0,
    val pending: Boolean = false,
) {
    val done: Boolean get() = status == "done"

    /**
     * JSONObject.put with a null value removes the key instead of storing JSON null, so a null
     * accuracyM, doneAt, placeId, placeName, author or updatedBy is simply absent from the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("client_id", clientId)
        .put("lat", lat).put("lon", lon)
        .put("accuracy_m", accuracyM)
        .put("note", note)
        .put("status", status)
        .put("whole", whole)
        .put("created_at", Instant.ofEpochMilli(createdAt).toString())
        .put("done_at", doneAt?.let { Instant.ofEpochMilli(it).toString() })
        .put("id", id)
        .put("place_id", placeId)
        .put("place_name", placeName)
        .put("mine", mine)
        .put("author", author)
        .put("updated_by", updatedBy)
        .put("shared_with", JSONArray(sharedWith.map { JSONObject().put("id", it.first).put("name", it.second) }))
        .put("photos", photos)

    companion object {
        /** Nowe zadanie w punkcie ([acc] = dokładność GPS w m). */
        fun new(lat: Double, lon: Double, acc: Double?, note: String = ""): Marker =
            Marker(UUID.randomUUID().toString(), lat, lon, accuracyM = acc, note = note)

        fun fromJson(o: JSONObject, pending: Boolean = false): Marker {
            // A missing shared_with array reads as empty. Entries use the same id and name keys
            // that toJson writes, so sharedWith survives a round trip; an entry without an int id
            // throws.
            val sw = o.optJSONArray("shared_with") ?: JSONArray()
            return Marker(
                clientId = o.getString("client_id"),
                lat = o.getDouble("lat"), lon = o.getDouble("lon"),
                accuracyM = dbl(o, "accuracy_m"),
                note = str(o, "note") ?: "",
                status = o.optString("status", "todo"),
                whole = o.optBoolean("whole"),
                createdAt = parseTime(str(o, "created_at")) ?: 0L,
                doneAt = parseTime(str(o, "done_at")),
                id = o.optInt("id"),
                placeId = intOrNull(o, "place_id"),
                placeName = str(o, "place_name")?.takeIf { it.isNotBlank() },
                mine = o.optBoolean("mine", true),
                author = str(o, "author"),
                updatedBy = str(o, "updated_by"),
                sharedWith = (0 until sw.length()).map { sw.getJSONObject(it).let { u -> u.getInt("id") to u.optString("name") } },
                photos = o.optInt("photos"),
                pending = pending,
            )
        }
    }
}
