/*
 * Each second, turns the freshest GPS fix into km/h and a compass point for a speed overlay. While
 * a reading exists, it also measures the page's panel button so native controls sit above it.
 */
package pl.solrerio.app

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Polls GPS speed (only while the tracker is running) → overlay state + the web panel button top, every second. */
class SpeedBadgeUpdater(
    private val webView: WebView?,
    private val now: androidx.compose.runtime.MutableState<Pair<Int, String?>?>,
    private val controlsTopDp: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>,
) {
    suspend fun run() {
        while (true) {
            val l = if (TrackingService.running) RecentFixes.best(10000L)?.first else null
            // Speed in m/s is multiplied by 3.6 and truncated to km/h, so 5.5 m/s gives 19. The
            // bearing is kept only above 4 m/s (14.4 km/h) and is null otherwise.
            now.value =
                if (l != null && l.hasSpeed()) (l.speed * 3.6f).toInt() to
                    (l.takeIf { it.hasBearing() && l.speed > 4f }?.bearing?.let { compassPt(it) })
                else null
            if (now.value != null) {
                // The script returns the pixels from the button's top to the viewport bottom, or
                // -1. Results outside 40..600 are dropped, and controlsTopDp keeps its previous
                // value.
                webView?.evaluateJavascript(
                    "(function(){var b=document.getElementById('panel-btn');if(!b)return -1;var r=b.getBoundingClientRect();return(r.width>0&&r.height>0)?Math.round(innerHeight-r.top):-1;})()"
                ) { v ->
                    v?.trim()?.toIntOrNull()
                        ?.takeIf { it in 40..600 }?.let { controlsTopDp.value = it.dp }
                }
            }
            kotlinx.coroutines.delay(1000)
        }
    }
}
