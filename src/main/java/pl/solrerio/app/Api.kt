/*
 * Sends ride sessions and device logs to a server over HttpURLConnection, tests the connection,
 * and long-polls for change revisions. JSON calls pass from request, requestAt and requestWithBase
 * into requestAtWithBase. That function retries once via fallbackServer after a transport error or
 * a 502–504 reply, wraps each call in SyncState.begin/end and reports the result to Outages.
 * requestAt0 then makes one transfer, adding app-version headers and reading update headers. Byte
 * transfers go through raw/raw0 and rawStream instead, which skip SyncState and Outages. While the
 * shared appCtx is null, no version headers are sent and update headers are ignored.
 */
package pl.solrerio.app

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.zip.GZIPOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimalny klient HTTP (HttpURLConnection, bez bibliotek).
 */
object Api {

    /**
     * Upload outcome: TryLater marks failures worth retrying (transport error, 401, 5xx and other
     * codes), Rejected marks ones a retry would not change (other 4xx, or the session missing
     * locally).
     */
    sealed class Res {
        data object Ok : Res() {
            /**
             * Ok renders as an empty string, so interpolating a successful result adds no text.
             */
            override fun toString(): String = ""
        }
        data class TryLater(val msg: String) : Res()
        data class Rejected(val msg: String) : Res()  // 4xx, ponawianie bez sensu
    }

    /**
     * Kontekst aplikacji — do nagłówków wersji w żądaniach oraz zapisu i powiadomienia
     * o nowej wersji aplikacji z odpowiedzi serwera.
     */
    @Volatile
    var appCtx: Context? = null

    /** Test połączenia: czas odpowiedzi + weryfikacja tokena. */
    fun test(ctx: Context): String {
        val prefs = Prefs(ctx)
        try {
            // The health check's result is discarded and not timed; it only has to not throw, so
            // an unreachable server lands in the catch below.
            request(prefs, "GET", "/healthz", null)
            val t = System.currentTimeMillis()
            // me — zwraca 401 jeśli token zły
            val (code, _) = request(prefs, "GET", "/api/me", null)
            // The timing covers only the /api/me round trip; for example, 180 ms returns "180".
            val ms = System.currentTimeMillis() - t
            return when (code) {
                // Failures in refreshMe are swallowed and do not change the returned latency.
                200 -> { runCatching { Remote.refreshMe(ctx) }; "${ms}" }
                401 -> "zły token"
                else -> "HTTP $code"
            }
        } catch (e: Exception) {
            // Any exception, including ones from Prefs, gives this text, while a reply such as 500
            // gives "HTTP 500" instead.
            return "brak połączenia"
        }
    }

    /** Wysyła jazdę (JSON spakowany gzipem). */
    fun uploadSession(ctx: Context, id: String): Res {
        val prefs = Prefs(ctx)
        val db = Db.get(ctx)
        // A session missing from the database is Rejected rather than TryLater, so the caller
        // treats it as final.
        val s = db.session(id) ?: return Res.Rejected("brak jazdy w bazie")

        // Cały JSON w StringBuilderze (pojemność szacowana z liczby punktów), potem gzip.
        val sb = StringBuilder(s.pointCount * 64 + 256)
        // The capacity reserved above is only a starting size; for 1000 points it is 1000*64+256 =
        // 64256 chars, and the builder grows past it if needed. Times are written in Instant's
        // ISO-8601 UTC form.
        sb.append("{\"id\":\"").append(s.id).append("\",\"started_at\":\"")
        sb.append(Instant.ofEpochMilli(s.startedAt)).append("\",\"ended_at\":\"")
        // A missing end time falls back to the start time, so ended_at is always present.
        sb.append(Instant.ofEpochMilli(s.endedAt ?: s.startedAt)).append("\",\"trigger\":")
        // JSONObject.quote adds the surrounding quotes and escapes; a null trigger is sent as
        // "manual".
        sb.append(JSONObject.quote(s.trigger ?: "manual"))
        // The plate and category keys appear only when non-null.
        s.plate?.let { sb.append(",\"plate\":").append(JSONObject.quote(it)) }
        s.category?.let { sb.append(",\"category\":").append(JSONObject.quote(it)) }
        // The offroad value is appended exactly as db.offroad returns it, without quoting.
        db.offroad(id)?.let { sb.append(",\"offroad\":").append(it) }

        sb.append(",\"points\":[")
        var first = true
        // The first flag puts a comma only between point objects; a session with no points yields
        // "points":[].
        db.forEachPoint(id) { t, lat, lon, acc ->
            if (!first) sb.append(',')
            first = false
            sb.append("{\"t\":").append(t)
             .append(",\"lat\":").append(lat)
             .append(",\"lon\":").append(lon)
            // The acc key is omitted for points without accuracy.
            if (acc != null) sb.append(",\"acc\":").append(acc)
            sb.append('}')
        }
        sb.append("]}")
        val body = ByteArrayOutputStream()
        // use closes the GZIP stream, which writes the gzip trailer before body.toByteArray is
        // read below.
        GZIPOutputStream(body).use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }

        return try {
            // gzip = true makes requestAt0 add Content-Encoding: gzip next to the JSON content
            // type.
            val (code, resp) = request(prefs, "POST", "/api/sessions", body.toByteArray(), gzip = true)
            when (code) {
                // 401 is matched before the 4xx range, so a bad token stays retryable. Other 4xx
                // replies become Rejected with up to 200 chars of the reply, and everything else
                // is TryLater.
                200, 201 -> Res.Ok
                401 -> Res.TryLater("zły token (HTTP 401)")
                in 400..499 -> Res.Rejected("HTTP $code: ${resp.take(200)}")
                else -> Res.TryLater("HTTP $code")
            }
        } catch (e: IOException) {
            // Only IOException is turned into TryLater; other exceptions propagate to the caller.
            Res.TryLater(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Pobiera statusy jazd z serwera (GET /api/sessions) i ustawia je lokalnie.
     * Zwraca liczbę jazd, dla których wczytano status.
     */
    @Throws(IOException::class, JSONException::class)
    fun syncServerStatus(ctx: Context): Int {
        val prefs = Prefs(ctx)
        val db = Db.get(ctx)
        // Requests at most 500 sessions; any code other than 200 throws, so nothing is updated
        // locally.
        val (code, list) = request(prefs, "GET", "/api/sessions?limit=500", null)
        if (code != 200) throw IOException("HTTP $code")
        val arr = org.json.JSONArray(list)
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // getString throws JSONException when an entry has no id, and optString passes "" for
            // a missing status. n counts every entry, so on success it equals arr.length().
            db.setServerStatus(o.getString("id"), o.optString("status"))
            n++
        }
        return n
    }

    /**
     * Wysyła lokalny dziennik zdarzeń na serwer — tylko to, co przybyło od ostatniej
     * wysyłki. Zwraca liczbę zdarzeń.
     */
    fun sendLog(ctx: Context): Int {
        val prefs = Prefs(ctx)
        // Checked before any database read or network call.
        if (prefs.token.isBlank()) throw IOException("telefon nie jest połączony z kontem")
        // logSentT is the watermark from the last successful send; after a failure the same events
        // are sent again next time.
        val evs = Db.get(ctx).eventsSince(prefs.logSentT)
        // With no new events, returns 0 without contacting the server.
        if (evs.isEmpty()) return 0
        val arr = org.json.JSONArray()
        for ((t, msg) in evs) arr.put(org.json.JSONObject().put("t", t).put("msg", msg))
        val body = org.json.JSONObject()
            .put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            .put("app_version", runCatching {
                // A failed lookup or a null versionName both end up as an empty app_version.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull() ?: "")
            .put("events", arr)
        val gz = ByteArrayOutputStream()
        GZIPOutputStream(gz).use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val (code, resp) = request(prefs, "POST", "/api/device-log", gz.toByteArray(), gzip = true)
        when (code) {
            200 -> {}
            // A 404 also throws, so the watermark below does not move.
            404 -> throw IOException("")
            else -> throw IOException("HTTP $code ${resp.take(120)}")
        }
        // Reached only after a 200 reply; the watermark becomes the time of the last returned
        // event.
        prefs.logSentT = evs.last().first
        return evs.size
    }

    /**
     * Long-poll GET /api/changes?v=N: zwraca nową rewizję albo null (sieć/serwer).
     * Timeouty: connect 15 s, read 75 s.
     */
    internal fun waitChanges(prefs: Prefs, v: Long): Long? {
        // Goes straight to the primary address, without fallback, SyncState, Outages or version
        // headers.
        val c = URL(prefs.serverUrl.trimEnd('/') + "/api/changes?v=$v").openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 15_000
            c.readTimeout = 75_000
            if (!prefs.token.isBlank()) c.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            // The return inside try still runs the finally, so the connection is disconnected.
            if (c.responseCode != 200) return null
            val txt = c.inputStream.use { it.readBytes() }.decodeToString()
            // optLong yields 0 when "v" is absent, so the caller gets 0 rather than null.
            org.json.JSONObject(txt).optLong("v")
        } catch (e: Exception) {
            // Any exception, including timeouts and bad JSON, is reported as null.
            null
        } finally {
            c.disconnect()
        }
    }

    /**
     * Surowy bajtowy transfer zamiast JSON-a: GET zwraca body jako bajty, inne metody
     * wysyłają bajty z [contentType].
     */
    @Throws(IOException::class)
    internal fun raw(prefs: Prefs, method: String, path: String, body: ByteArray? = null,
            contentType: String = "image/jpeg"): Pair<Int, ByteArray> {
        // Tylko GET bez body (idempotentny odczyt) może przejść przez adres zapasowy.
        val readOnly = method == "GET" && body == null
        // Writes and GETs with a body use the primary address once, with no fallback and no retry.
        if (!readOnly) return raw0(prefs.serverUrl, prefs.token, method, path, body, contentType)

        fun retriable(code: Int) = code in 502..504

        // Błąd transportu na głównym adresie → adres zapasowy.
        val reply = try {
            raw0(prefs.serverUrl, prefs.token, method, path, body, contentType)
        } catch (e: IOException) {
            // With no fallback address, the original transport error is rethrown.
            val fallback = fallbackServer(prefs.serverUrl) ?: throw e
            raw0(fallback, prefs.token, method, path, body, contentType)
        }
        // 502/503/504 → jedna próba pod adresem zapasowym; przy jej błędzie zostaje pierwsza odpowiedź.
        if (retriable(reply.first)) fallbackServer(prefs.serverUrl)?.let { switched ->
            runCatching { raw0(switched, prefs.token, method, path, body, contentType) }
                .getOrNull()?.let { return it }
        }
        return reply
    }

    /** Surowy transfer bez ponowień. */
    @Throws(IOException::class)
    private fun raw0(base: String, token: String?, method: String, path: String,
                     body: ByteArray?, contentType: String): Pair<Int, ByteArray> {
        // Single attempt with a 120 s read timeout; no version headers and no gzip.
        val url = URL(base.trimEnd('/') + path)
        val c = url.openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 120_000
            if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", contentType)
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Codes of 400 and above are read from errorStream; a null stream gives an empty
            // array.
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return code to bytes
        } finally { c.disconnect() }
    }

    /**
     * Strumieniowy upload body z [input]. [sizeBytes] >= 0 = Fixed-Length (znany rozmiar),
     * < 0 = Chunked. Przekroczenie [maxBytes] przerywa wysyłkę (IllegalStateException).
     */
    @Throws(IOException::class)
    internal fun rawStream(prefs: Prefs, method: String, path: String, input: InputStream,
                           sizeBytes: Long, maxBytes: Long,
                           contentType: String = "application/octet-stream"): Pair<Int, ByteArray> {
        // Always uses the primary address; there is no fallback for streamed uploads.
        val c = URL(prefs.serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 120_000
            if (!prefs.token.isBlank()) c.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            c.doOutput = true
            c.setRequestProperty("Content-Type", contentType)
            // In fixed-length mode exactly sizeBytes must be written, or HttpURLConnection fails
            // the request; otherwise the body is sent in 64 KiB chunks.
            if (sizeBytes >= 0) c.setFixedLengthStreamingMode(sizeBytes)
            else c.setChunkedStreamingMode(64 * 1024)
            c.outputStream.use { out ->
                val buf = ByteArray(64 * 1024)
                var sent = 0L
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    sent += n
                    // The limit is checked before writing, so the chunk that crosses it is not
                    // sent. The message is the limit in MiB; for example, 52428800 gives "50".
                    // This is an IllegalStateException, not an IOException, so IOException
                    // handlers miss it, but finally still disconnects.
                    if (sent > maxBytes) throw IllegalStateException("${maxBytes ushr 20}")
                    out.write(buf, 0, n)
                }
                out.flush()
            }
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return code to bytes
        } finally { c.disconnect() }
    }

    /** Żądanie JSON pod adres i z tokenem z [Prefs]; zwraca (kod HTTP, treść). */
    internal fun request(prefs: Prefs, method: String, path: String, body: ByteArray?, gzip: Boolean = false): Pair<Int, String> =
        requestAt(prefs.serverUrl, prefs.token, method, path, body, gzip)

    /** Żądanie pod wskazany adres; zwraca (kod HTTP, treść). */
    internal fun requestAt(
        base: String,
        token: String?,
        method: String,
        path: String,
        body: ByteArray?,
        gzip: Boolean = false,
    ): Pair<Int, String> {
        // The address that served the request is dropped here.
        val (code, data, _) = requestAtWithBase(base, token, method, path, body, gzip)
        return code to data
    }

    /** Jak [request], ale zwraca także adres serwera, który obsłużył żądanie. */
    internal fun requestWithBase(
        prefs: Prefs,
        method: String,
        path: String,
        body: ByteArray? = null,
        gzip: Boolean = false,
    ): Triple<Int, String, String> =
        requestAtWithBase(prefs.serverUrl, prefs.token, method, path, body, gzip)

    /**
     * Rdzeń: żądanie z ponowieniem pod adres zapasowy przy błędzie transportu lub
     * odpowiedzi 502–504; liczy [SyncState] i [Outages].
     */
    private fun requestAtWithBase(
        base: String,
        token: String?,
        method: String,
        path: String,
        body: ByteArray?,
        gzip: Boolean = false,
    ): Triple<Int, String, String> {
        // Every begin is paired with the end in finally, whatever the outcome.
        SyncState.begin()
        val t0 = System.currentTimeMillis()
        // reached stays false for 401, for codes of 500 and above, and for exceptions.
        var reached = false
        return try {
            var baseUsed = base
            val init = try {
                requestAt0(base, token, method, path, body, gzip)
            } catch (first: IOException) {
                // błąd transportu (niedostępność adresu) → drugi adres w tym samym wywołaniu
                val alt0 = fallbackServer(base) ?: throw first
                baseUsed = alt0
                // If the fallback also fails, its IOException goes to the outer catch and is
                // counted in Outages.
                requestAt0(alt0, token, method, path, body, gzip)
            }
            // 502/503/504 → jedna próba pod adresem zapasowym; przy jej błędzie zostaje pierwsza odpowiedź
            val resp =
                if (init.first in 502..504) {
                    // The retry uses the fallback of the original base. Its failure keeps the
                    // first reply and the address that produced it.
                    fallbackServer(base)?.let { switched ->
                        runCatching { requestAt0(switched, token, method, path, body, gzip) }
                            .getOrNull()?.let { Triple(it.first, it.second, switched) }
                    } ?: Triple(init.first, init.second, baseUsed)
                } else {
                    Triple(init.first, init.second, baseUsed)
                }
            // Udane połączenie: kod 200..499 poza 401.
            when {
                // 401 counts as not reached; a 404, for example, sets reached and calls
                // Outages.ok.
                resp.first == 401 -> {
                }

                resp.first in 200..499 -> reached = true
            }
            when {
                // 500, 501 and codes above 504 call neither fail nor ok.
                resp.first in 502..504 -> Outages.fail(resp.first.toString())
                resp.first < 500 -> Outages.ok()
            }
            resp
        } catch (e: IOException) {
            // The error is classified for Outages, then rethrown unchanged.
            Outages.fail(Outages.kindOf(e))
            throw e
        } finally {
            SyncState.end(reached, System.currentTimeMillis() - t0)
        }
    }

    /** Zwraca (kod HTTP, treść). Timeout odczytu 60 s. */
    private fun requestAt0(base: String, token: String?, method: String, path: String, body: ByteArray?, gzip: Boolean): Pair<Int, String> {
        val url = URL(base.trimEnd('/') + path)
        val c = url.openConnection() as HttpURLConnection
        // appCtx is read once so the whole request sees the same value of the volatile field.
        val ctx = appCtx
        try {
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = 60000
            if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            // Nagłówki wersji aplikacji przy każdym żądaniu.
            if (ctx != null) {
                c.setRequestProperty("X-App-Version", Updater.currentName(ctx))
                c.setRequestProperty("X-App-Code", Updater.currentCode(ctx).toString())
            }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                if (gzip) c.setRequestProperty("Content-Encoding", "gzip")
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = c.responseCode
            // X-App-Update w odpowiedzi: zapis najnowszej wersji i powiadomienie o nowym wydaniu.
            c.getHeaderField("X-App-Update")?.toLongOrNull()?.let { rep ->
                val level = Updater.level(c.getHeaderField("X-App-Update-Notify"))
                if (ctx != null) {
                    // The stored latest code only rises. UpdateNotify.notify still runs for every
                    // response that carries a numeric header.
                    Prefs(ctx).let { p -> if (rep > p.latestAppCode) { p.latestAppCode = rep; p.latestAppNotify = level } }
                    UpdateNotify.notify(ctx, rep, c.getHeaderField("X-App-Update-Name") ?: "", level)
                }
            }
            val stream = if (code >= 400) c.errorStream else c.inputStream
            // A null stream, such as an error reply with no body, gives an empty string.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to text
        } finally {
            c.disconnect()
        }
    }
}
