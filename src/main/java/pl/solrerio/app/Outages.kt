package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Rejestr przerw w łączności: przypadki trzymane jako JSON w SharedPreferences,
 * bliskie błędy scalane w jeden przypadek, zamykane po udanym połączeniu
 * i usuwane po wysłaniu.
 */
object Outages {
    private const val KEY = "outages"
    private const val MERGE_MS = 120_000L          // błąd w tym czasie od końca otwartego przypadku dokleja się do niego
    private fun prefs(): SharedPreferences? =
        Api.appCtx?.getSharedPreferences("sv_outages", Context.MODE_PRIVATE)

    /**
     * Rodzaj błędu sieci: "offline" gdy aktywna sieć nie jest zweryfikowana,
     * dalej "timeout", "dns", w pozostałych przypadkach "conn".
     */
    fun kindOf(e: Throwable): String = when {
        // Checked before the exception type, so on an unvalidated network every error is
        // "offline"; with no context or capabilities the comparison is not false and the type
        // decides.
        Api.appCtx?.getSystemService(ConnectivityManager::class.java)
            ?.let { it.getNetworkCapabilities(it.activeNetwork) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == false -> "offline"
        e is SocketTimeoutException -> "timeout"
        e is UnknownHostException -> "dns"
        e is ConnectException -> "conn"
        else -> "conn"
    }

    /** Zapisuje nieudane połączenie danego rodzaju. */
    @Synchronized fun fail(kind: String) {
        val sp = prefs() ?: return
        val now = System.currentTimeMillis()
        val arr = runCatching { JSONArray(sp.getString(KEY, "[]")) }.getOrElse { JSONArray() }
        val last = if (arr.length() > 0) arr.getJSONObject(arr.length() - 1) else null
        // Only an open case whose last failure is at most 120 s old absorbs this one; "to" moves
        // forward, so steady failures keep extending the same case.
        if (last != null && !last.optBoolean("closed") && now - last.getLong("to") <= MERGE_MS) {
            last.put("to", now).put("n", last.optInt("n", 1) + 1)
            // "offline" nie nadpisuje rodzaju doklejanego przypadku
            if (kind != "offline") last.put("kind", kind)
        } else arr.put(JSONObject().put("from", now).put("to", now).put("kind", kind).put("n", 1))
        // Oldest cases are dropped first.
        while (arr.length() > 50) arr.remove(0)   // najwyżej 50 przypadków
        sp.edit().putString(KEY, arr.toString()).apply()
    }

    /** Udane połączenie: zamyka ostatni otwarty przypadek. */
    @Synchronized fun ok() {
        val sp = prefs() ?: return
        val s = sp.getString(KEY, "[]") ?: return
        // Nothing stored means nothing to close, so no write happens.
        if (s == "[]") return
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return
        if (arr.length() > 0) {
            val last = arr.getJSONObject(arr.length() - 1)
            if (!last.optBoolean("closed")) {
                last.put("closed", true)
                sp.edit().putString(KEY, arr.toString()).apply()
            }
        }
    }

    /** zamknięte przypadki do wysłania */
    @Synchronized fun pending(): JSONArray {
        val sp = prefs()
        // Missing prefs or an unreadable value end up as an empty array.
        val arr = runCatching { JSONArray(sp?.getString(KEY, "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray()
        for (i in 0 until arr.length()) arr.getJSONObject(i).takeIf { it.optBoolean("closed") }?.let { out.put(it) }
        return out
    }

    /** wysłane przypadki → skasuj z listy (id = "from"). */
    @Throws(JSONException::class)
    @Synchronized fun sent(list: JSONArray) {
        val sp = prefs() ?: return
        // Cases are matched only by their "from" time. Any matching case is removed, open or not.
        // An entry without "from" throws before anything is written.
        val ids = (0 until list.length()).map { list.getJSONObject(it).getLong("from") }.toSet()
        val arr = runCatching { JSONArray(sp.getString(KEY, "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getLong("from") !in ids) out.put(o)
        }
        // The list is rewritten even when nothing matched.
        sp.edit().putString(KEY, out.toString()).apply()
    }
}
