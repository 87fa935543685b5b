/*
 * Turns lists of two-long pairs into a JSON array of arrays and back; null, blank or unparseable
 * input yields an empty list.
 */
package pl.solrerio.app

import org.json.JSONArray

/** Intervale zjazdów w JSON: [[od1,do1],[od2,do2]]. */
internal object OffroadIntervals {
    fun toJson(list: List<LongArray>): String =
        JSONArray(list.map { JSONArray().put(it[0]).put(it[1]) }).toString()

    fun fromJson(s: String?): MutableList<LongArray> {
        if (s.isNullOrBlank()) return mutableListOf()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return mutableListOf()
        // Reads only indexes 0 and 1 of each inner array.
        return (0 until arr.length()).map { i -> longArrayOf(arr.getJSONArray(i).getLong(0), arr.getJSONArray(i).getLong(1)) }
            .toMutableList()
    }
}
