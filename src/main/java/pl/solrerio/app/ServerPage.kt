/*
 * Embeds the server map page in a WebView with JavaScript and DOM storage on, using the web and
 * chrome clients built for the same URL. The page is loaded once, in the factory, and a later url
 * value does not reload it.
 */
package pl.solrerio.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Strona serwera (mapa) w WebView. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ServerPage(url: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { c ->
            WebView(c).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = ServerWebViewClient(url)
                webChromeClient = ServerChromeClient(url)
                loadUrl(url)
            }
        },
        modifier = modifier,
    )
}
