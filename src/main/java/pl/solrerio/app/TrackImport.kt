/*
 * Uploads user-picked track files in list order and turns each server reply into one summary line.
 * For each Uri, run looks up a display name and size through content resolver queries, streams the
 * content to the server through Api.rawStream with a size cap, then reads the JSON reply either as
 * timeline totals or as a list of per-trip statuses. An error in one file becomes that file's own
 * line and does not stop the others. Every line is written to EventLog, and the lines are joined
 * under a header counting all created trips.
 */
package pl.solrerio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONObject

/** Imports track files by uploading them to the server one at a time. */
object TrackImport {
    /**
     * Cap of 200 MiB (209,715,200 bytes). It is checked against the queried size before upload and
     * is also passed to the upload call as its limit.
     */
    private const val MAX_BYTES = 200L * 1024 * 1024

    /**
     * Falls back to the Uri's last path segment, then to a fixed placeholder, when the query
     * throws, returns no row or yields null.
     */
    private fun displayName(ctx: Context, uri: Uri): String =
            runCatching {
                        ctx.contentResolver
                                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                    }
                    .getOrNull()
                    ?: uri.lastPathSegment
                    ?: "plik"

    /**
     * Returns -1 when the size is unknown (the query fails, has no row or holds null). Since -1
     * passes the MAX_BYTES check, files of unknown size are still uploaded.
     */
    private fun fileSize(ctx: Context, uri: Uri): Long =
            runCatching {
                        ctx.contentResolver
                                .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L }
                    }
                    .getOrNull()
                    ?: -1L

    /** Uploads the files sequentially; returns a summary for the user. */
    fun run(ctx: Context, uris: List<Uri>): String {
        var totalCreated = 0
        val lines = uris.map { uri ->
            val name = displayName(ctx, uri)
            // Any exception in this block, including JSON errors, becomes "name: message" through
            // getOrElse below.
            runCatching {
                        val size = fileSize(ctx, uri)
                        if (size > MAX_BYTES) return@runCatching "$name: plik większy niż 200 MB"
                        val resp = ctx.contentResolver.openInputStream(uri)?.use { input ->
                                    Api.rawStream(
                                            Prefs(ctx),
                                            "POST",
                                            "/api/import-track?name=${Uri.encode(name)}",
                                            input,
                                            size,
                                            MAX_BYTES,
                                            "application/octet-stream",
                                    )
                                }
                                    ?: return@runCatching "$name: nie mogę otworzyć pliku"
                        val (code, body) = resp
                        // Null when the body is not valid JSON; the error branches below tolerate
                        // that.
                        val json = runCatching { JSONObject(String(body)) }.getOrNull()
                        when {
                            code == 404 -> "$name: serwer jeszcze tego nie obsługuje – zaktualizuj serwer"
                            // Uses the server's "error" field when it is non-blank, otherwise text
                            // such as "HTTP 500".
                            code != 200 ->
                                "$name: ${
                            json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code"
                        }"
                            // Reached only with code 200. A non-JSON body makes json!! throw here,
                            // which is reported as that file's error line.
                            json!!.optBoolean("timeline") -> {
                                // timeline import reports totals instead of single trips
                                val created = json.optInt("created")
                                totalCreated += created
                                // Set only when at least one item was created, so an empty
                                // timeline import leaves the flag as it was.
                                if (created > 0) Prefs(ctx).hasTimeline = true
                                "$name (oś czasu): " + (if (created > 0) "%d nowych (%.0f km)".format(
                                        PL,
                                        created,
                                        json.optDouble("km"),
                                ) else "nic nowego") +
                                        (if (json.optInt("duplicates") > 0) ", ${json.optInt("duplicates")} już było" else "") +
                                        (if (json.optInt("overlap") > 0) ", ${json.optInt("overlap")} pokrywa się z nagranymi" else "")
                            }
                            else -> {
                                // A missing "trips" array throws and is caught as a per-file
                                // error.
                                val trips = json.getJSONArray("trips")
                                var created = 0
                                var km = 0.0
                                var dup = 0
                                var ovl = 0
                                for (i in 0 until trips.length()) {
                                    val tr = trips.getJSONObject(i)
                                    // Unknown statuses are ignored. For example, statuses created
                                    // (12.3 km), created (4.0 km) and duplicate yield "2 nowych
                                    // (16.3 km), 1 już było".
                                    when (tr.optString("status")) {
                                        "created" -> {
                                            created++
                                            km += tr.optDouble("km")
                                        }
                                        "duplicate" -> dup++
                                        "overlap" -> ovl++
                                    }
                                }
                                totalCreated += created
                                "$name: " + (if (created > 0) "%d nowych (%.1f km)".format(PL, created, km) else "nic nowego") +
                                        (if (dup > 0) ", $dup już było" else "") +
                                        (if (ovl > 0) ", $ovl pokrywa się z nagranymi" else "")
                            }
                        }
                    }
                    .getOrElse { e -> "$name: ${e.message}" }
                    .also { EventLog.add(ctx, "Import śladu – $it") }
        }
        // Files creating 3 and 1 trips give the prefix "Zaimportowano przejazdy: 4. ", followed by
        // the per-file lines joined with " · ".
        val head = if (totalCreated > 0) "Zaimportowano przejazdy: $totalCreated. " else ""
        return head + lines.joinToString(" · ")
    }
}
