package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokalny bufor zleceń zapisu celu wizyty, trwały na restarty telefonu (SharedPreferences).
 *
 * Cel najpierw trafia tutaj, a dopiero potem jest wysyłany do API w tle; zlecenia, których
 * nie udało się wysłać, zostają w buforze do następnej próby.
 */
object VisitStore {

    private fun sp(ctx: Context) = ctx.getSharedPreferences("visits", Context.MODE_PRIVATE)

    @Synchronized
    fun save(ctx: Context, v: VisitReq, purpose: String) {
        // An unreadable buffer is treated as empty, so the next write replaces it and its entries
        // are lost.
        val arr = try { JSONArray(sp(ctx).getString("pending", "[]")) } catch (_: Throwable) { JSONArray() }
        arr.put(JSONObject().put("day", v.day).put("place", v.place)
            .put("place_id", v.placeId ?: JSONObject.NULL).put("purpose", purpose))
        sp(ctx).edit().putString("pending", arr.toString()).apply()
        // Podpowiedź celu na przyszłość — od razu, nie czekając na wysyłkę.
        Purposes.bump(ctx, purpose)
        EventLog.add(ctx, "Cel wizyty: ${v.place} – $purpose")
        // Both methods lock this object, so this flush waits until save returns; network calls
        // then run under the lock and hold up further saves.
        thread(name = "visits") { runCatching { flush(ctx) } }
    }

    /** Wysyła buforowane całe rekordy celu (append) do API; to, co się nie uda, zostaje w buforze. */
    @Synchronized
    fun flush(ctx: Context) {
        val arr = try { JSONArray(sp(ctx).getString("pending", "[]")) } catch (_: Throwable) { JSONArray() }
        if (arr.length() == 0) return
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            // The append flag is set before sending, so entries kept for retry are stored with it.
            val o = arr.getJSONObject(i).put("append", true)
            val code = runCatching { Api.request(Prefs(ctx), "POST", "/api/visits", o.toString().toByteArray()).first }.getOrDefault(0)
            // 0 = brak sieci / przerwane, 5xx, 401, 408, 429: zostaw do następnej próby.
            // Każda inna odpowiedź (sukces albo jawne odrzucenie) usuwa zlecenie z bufora.
            val retry = code == 0 || code >= 500 || code == 401 || code == 408 || code == 429
            if (retry) keep.put(o)
        }
        sp(ctx).edit().putString("pending", keep.toString()).apply()
    }
}
