/*
 * Wraps HttpURLConnection for JSON and byte requests against the base URL from Prefs. The account
 * token is sent as a Bearer header when it is not blank. Every public method goes through call,
 * which sends the request, reads the body, turns any non-2xx code into HttpError and always
 * disconnects. netCached also keeps a file copy under cacheDir, so a failed GET can fall back to
 * the last good response. All calls block the calling thread, so they belong off the main thread.
 */
package pl.solrerio.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Klient serwera zgłoszeń (ścieżki względne, np. "api_feedback.php"): ten sam adres co serwer
 * zespołu (Prefs.serverUrl) i token konta.
 */
object Server {
    /**
     * Uses the application context, so a Client that is kept around does not hold on to an
     * Activity.
     */
    fun client(ctx: Context) = Client(ctx.applicationContext)

    class Client(private val ctx: Context) {
        private val prefs = Prefs(ctx)

        /** Treść odpowiedzi 2xx; inny kod to HttpError z polem "error" albo kodem. */
        private fun call(method: String, path: String, body: JSONObject? = null): ByteArray {
            // trimEnd plus one slash joins the base and the path without a doubled separator. For
            // example, a base ending in "/x/" and the path "a.php" give "/x/a.php".
            val c = URL(prefs.serverUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                if (prefs.token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${prefs.token}")
                if (body != null) {
                    val bytes = body.toString().toByteArray()
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    // Fixed-length streaming sends Content-Length up front instead of buffering
                    // the whole body inside the connection.
                    c.setFixedLengthStreamingMode(bytes.size)
                    c.outputStream.use { it.write(bytes) }
                }
                val code = c.responseCode
                // For codes 400 and up the body comes from errorStream. A null stream on either
                // side yields an empty array rather than an exception.
                val bytes = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                if (code !in 200..299) {
                    // The error body may not be JSON, in which case runCatching gives null. That
                    // case and a blank "error" field both fall back to "HTTP <code>".
                    val msg = runCatching { JSONObject(bytes.decodeToString()).optString("error") }.getOrNull()
                    throw HttpError(code, msg?.takeIf { it.isNotBlank() } ?: "HTTP $code")
                }
                return bytes
            } finally {
                // Runs after a return and after a throw, so the connection is released either way.
                c.disconnect()
            }
        }

        /** Bez cacheKey zawsze z sieci; z nim jak [netCached]. */
        fun getJson(path: String, cacheKey: String? = null): JSONObject =
            if (cacheKey == null) JSONObject(call("GET", path).decodeToString())
            else netCached(path, cacheKey, "json").second

        /**
         * Z sieci, z kopią w cacheDir/[dir]/[cacheKey].json; bez sieci (i bez [forceNet]) ta kopia.
         * Pierwsze = czy z kopii.
         */
        fun netCached(path: String, cacheKey: String, dir: String, forceNet: Boolean = false): Pair<Boolean, JSONObject> {
            val f = File(ctx.cacheDir, "$dir/$cacheKey.json")
            return try {
                val text = call("GET", path).decodeToString()
                val json = JSONObject(text)
                // The copy is written only after the text has parsed as JSON, so a malformed
                // response never replaces the cached one.
                f.parentFile?.mkdirs()
                f.writeText(text)
                false to json
            } catch (e: Exception) {
                // Any failure falls back to the file: network, HttpError or a parse error. The
                // original exception is rethrown instead when forceNet is set or no copy exists
                // yet.
                if (forceNet || !f.exists()) throw e
                true to JSONObject(f.readText())
            }
        }

        fun postJson(path: String, body: JSONObject): JSONObject =
            JSONObject(call("POST", path, body).decodeToString())

        fun getBytes(path: String): ByteArray = call("GET", path)
    }
}
