package pl.solrerio.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Strona mapy serwera w WebView: token i kolory śladów w adresie, motyw jasny/ciemny jak w aplikacji,
 * schemat kolorów wstrzykiwany po załadowaniu (ServerWebViewClient); linki spoza serwera w przeglądarce.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ServerTab(modifier: Modifier) {
    val ctx = LocalContext.current
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val pageUrl = remember(dark) { Remote.pageUrl(ctx, "/?theme=${if (dark) "dark" else "light"}") }
    var webView by remember { mutableStateOf<WebView?>(null) }
    Column(modifier) {
        OutlinedButton(onClick = { webView?.reload() }, modifier = Modifier.padding(8.dp),
            content = `ComposableSingletons$ServerTabKt`.`lambda$-1097871344`)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setGeolocationEnabled(true)
                        webViewClient = ServerWebViewClient(pageUrl)
                        webChromeClient = ServerChromeClient(pageUrl)
                        loadUrl(pageUrl)
                        webView = this
                    }
                },
                update = { if (it.url != null && it.url != pageUrl) it.loadUrl(pageUrl) },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
