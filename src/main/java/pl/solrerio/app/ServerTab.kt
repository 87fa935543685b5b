/*
 * Shows the server map in a WebView with a refresh button above it. While now holds a value, a
 * speed badge sits in the bottom-right corner. The page URL is rebuilt when the surface switches
 * between light and dark. The update block then reloads the WebView whenever its loaded URL
 * differs from that page URL. SpeedBadgeUpdater gets the WebView through state once the factory
 * has created it. It writes the speed pair and the badge offset that the overlay reads.
 */
package pl.solrerio.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Strona mapy serwera w WebView: token i kolory śladów w adresie, motyw jasny/ciemny jak w aplikacji,
 * schemat kolorów wstrzykiwany po załadowaniu (ServerWebViewClient), most LiveTrackBridge („SolreRio”)
 * dla bieżącego śladu, a podczas nagrywania plakietka prędkości nad przyciskiem panelu strony.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ServerTab(modifier: Modifier) {
    val ctx = LocalContext.current
    // Dark is judged from the luminance of the surface color, not from a theme setting. Sun mode's
    // white surface therefore counts as light.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Remembered per dark value. A flip yields a new pageUrl, which the update block then loads.
    val pageUrl = remember(dark) { Remote.pageUrl(ctx, "/?theme=${if (dark) "dark" else "light"}") }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val now = remember { mutableStateOf<Pair<Int, String?>?>(null) }
    val controlsTop = remember { mutableStateOf(16.dp) }
    // Restarts whenever webView changes: first with null, then again once the factory has set the
    // instance.
    LaunchedEffect(webView) { SpeedBadgeUpdater(webView, now, controlsTop).run() }
    Column(modifier) {
        OutlinedButton(onClick = { webView?.reload() }, modifier = Modifier.padding(8.dp),
            content = ComposableSingletonsServerTab.refreshButtonText)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // it.url is null until the first load starts, so update leaves the factory's load
            // alone. After the page navigates to any other URL, the next recomposition loads
            // pageUrl again.
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setGeolocationEnabled(true)
                        webViewClient = ServerWebViewClient(pageUrl)
                        webChromeClient = ServerChromeClient(pageUrl)
                        addJavascriptInterface(LiveTrackBridge(c.applicationContext), "SolreRio")
                        loadUrl(pageUrl)
                        // Publishing the instance to state lets the refresh button and
                        // SpeedBadgeUpdater reach it.
                        webView = this
                    }
                },
                update = { if (it.url != null && it.url != pageUrl) it.loadUrl(pageUrl) },
                modifier = Modifier.fillMaxSize(),
            )
            // For example, (54, "N") shows "54 km/h N", and a null direction shows only "54 km/h".
            // The bottom padding is controlsTop plus 8 dp, so the badge follows the height
            // reported for the page controls.
            now.value?.let { (kmh, dir) ->
                Surface(Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = controlsTop.value + 8.dp),
                    shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                    Text("$kmh km/h" + (dir?.let { " $it" } ?: ""), Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
