/*
 * Holds an account's light, dark and accent scheme IDs, writes them to JSON and reads them back,
 * accepting them only when each ID is in the matching Schemes set.
 */
package pl.solrerio.app

import org.json.JSONObject

/** IDy schematów kolorów przypisanych kontu. */
data class AccountScheme(val light: String, val dark: String, val accent: String) {
    fun json(): JSONObject = JSONObject()
        .put("light", light).put("dark", dark).put("accent", accent)

    companion object {
        fun parse(o: JSONObject?): AccountScheme? {
            if (o == null) return null
            val s = AccountScheme(o.optString("light"), o.optString("dark"), o.optString("accent"))
            // A single unknown ID rejects the whole scheme, so callers get null rather than a
            // partial one.
            return if (s.light in Schemes.LIGHT && s.dark in Schemes.DARK && s.accent in Schemes.ACCENT) s else null
        }

        fun parse(s: String?): AccountScheme? =
            if (s.isNullOrBlank() || s == "null") null else runCatching { parse(JSONObject(s)) }.getOrNull()
    }
}
