/*
 * Answers WebView JavaScript calls with the live recording's points since a given value as JSON
 * text, and saves per-source colours to Prefs.
 */
package pl.solrerio.app

import android.content.Context
import android.webkit.JavascriptInterface

// Most JS→Android dla WebView (@JavascriptInterface).
internal class LiveTrackBridge(private val ctx: Context) {
    @JavascriptInterface
    fun liveTrack(since: Long): String {
        // With no live session only rec false is returned; a failed database read still yields rec
        // true with an empty pts list.
        val id = TrackingService.liveSession ?: return """{"rec":false}"""
        val pts = runCatching { Db.get(ctx).pointsSince(id, since) }.getOrElse { emptyList() }
        val sb = StringBuilder("""{"rec":true,"id":"$id","pts":[""")
        pts.forEachIndexed { i, p ->
            if (i > 0) sb.append(',')
            sb.append('[').append(p[0].toLong()).append(',').append(p[1]).append(',').append(p[2]).append(']')
        }
        sb.append("]}")
        return sb.toString()
    }
    // Kolor źródła ("gps" / "tl") podany jako #RRGGBB.
    @JavascriptInterface
    fun setSourceColor(key: String, hex: String) {
        // Input must be six characters after an optional '#' and parse as hex, or nothing is
        // stored; alpha is forced opaque, so '#1E88E5' stores 0xFF1E88E5.
        val h = hex.removePrefix("#").takeIf { it.length == 6 }?.toIntOrNull(16) ?: return
        val p = Prefs(ctx)
        if (key == "gps") p.colorGps = h or 0xFF000000.toInt()
        else if (key == "tl") p.colorTimeline = h or 0xFF000000.toInt()
    }
}
