/*
 * Turns server JSON into app values: null-aware field readers, ISO-8601 timestamps as epoch
 * milliseconds, RemoteSession objects and road-number labels.
 */
package pl.solrerio.app

import java.time.OffsetDateTime

import org.json.JSONArray
import org.json.JSONObject

/**
 * Any category other than "private", including unknown ones, gets the business label.
 */
fun categoryName(c: String): String = when (c) { "private" -> "Prywatny"; else -> "Służbowy" }

/**
 * isNull is true for an absent key as well as JSON null, so both give null.
 */
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
/**
 * Rounds half up, e.g. 12.5 becomes 13; a non-numeric value reads as NaN, which rounds to 0.
 */
internal fun JSONObject.intOrNull(k: String): Int? = if (!has(k) || isNull(k)) null else Math.round(optDouble(k)).toInt()
internal fun JSONObject.dbl(k: String): Double? = if (isNull(k) || !has(k)) null else optDouble(k)
private fun JSONObject.lng(k: String): Long? = if (isNull(k) || !has(k)) null else optLong(k)
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }
// Te same odczyty wywoływane jako zwykłe funkcje (RemoteObject.kt); JvmName, bo sygnatura JVM jest ta sama.
@JvmName("strOf") internal fun str(o: JSONObject, k: String): String? = o.str(k)
@JvmName("intOrNullOf") internal fun intOrNull(o: JSONObject, k: String): Int? = o.intOrNull(k)
@JvmName("dblOf") internal fun dbl(o: JSONObject, k: String): Double? = o.dbl(k)
@JvmName("stringsOf") internal fun strings(a: JSONArray?): List<String> = a.strings()

/**
 * Needs an explicit offset, e.g. "2024-01-01T10:00:00+01:00"; malformed text throws
 * DateTimeParseException rather than returning null.
 */
internal fun parseTime(s: String?): Long? =
    s?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }

/**
 * A missing started_at becomes 0, and a blank category falls back to "business". A blank plate
 * becomes null.
 */
internal fun JSONObject.toRemoteSession(): RemoteSession = RemoteSession(
    id = getString("id"),
    startedAt = parseTime(str("started_at")) ?: 0L,
    endedAt = parseTime(str("ended_at")),
    source = optString("source", "gps"),
    trigger = str("trigger"),
    status = optString("status"),
    error = str("error"),
    distanceM = dbl("distance_m"),
    durationS = lng("duration_s"),
    movingS = lng("moving_s"),
    avgKmh = dbl("avg_kmh"),
    movingKmh = dbl("moving_kmh"),
    maxKmh = dbl("max_kmh"),
    startPlace = str("start_place"),
    endPlace = str("end_place"),
    archived = optBoolean("archived", false),
    category = optString("category", "business").ifBlank { "business" },
    dutySet = optBoolean("duty_set"),
    plate = str("plate")?.takeIf { it.isNotBlank() },
    offroadM = dbl("offroad_m"),
    hideSpeed = optBoolean("hide_speed", false),
    trackPurged = optBoolean("track_purged", false),
)

// Numer drogi z samych cyfr: 1–2 cyfry → krajowa (DK), 3 cyfry → wojewódzka (DW).
// Reszta zostaje bez zmian.
fun displayRef(ref: String): String {
    val r = ref.trim()
    // "7" becomes "DK7" and " 92 " becomes "DK92" because of the trim.
    if (r.isNotEmpty() && r.all { it.isDigit() } && r.length <= 2) return "DK" + r
    // "578" becomes "DW578"; mixed refs such as "S8" and longer numbers fall through unchanged.
    if (r.length == 3 && r.all { it.isDigit() }) return "DW" + r
    return r
}

/** ARGB → hex RGB (alfa ucięta). */
fun rgbHex(argb: Int): String = "%06x".format(argb and 0xFFFFFF)

/**
 * Trwałe odrzucenie żądania przez serwer: kod 4xx z wyjątkiem 401, 408 i 429.
 */
fun Throwable.isFinalRefusal(): Boolean =
    this is HttpError && code in 400..499 && code != 401 && code != 408 && code != 429
