package pl.solrerio.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Injects the scheme snapshot on page load, blips SyncState on each resource, and routes off-host links out to the browser. */
class ServerWebViewClient(private val pageUrl: String) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): android.webkit.WebResourceResponse? {
        // Only marks activity. Returning null lets the WebView load the resource itself.
        SyncState.blip()
        return null
    }

    /** Inject the current scheme snapshot into the page's SV_SCHEME store, if present. */
    override fun onPageFinished(view: WebView, url: String?) {
        // The window.SV_SCHEME guard makes pages without the store skip this. With no scheme, the
        // literal null is passed.
        view.evaluateJavascript("window.SV_SCHEME && SV_SCHEME.save(${UiState.scheme?.json() ?: "null"})", null)
    }

    /** Off-host links open in the browser instead of inside the WebView; about/javascript/data/blob stay in the WebView. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url
        val inApp = u.scheme in setOf("about", "javascript", "data", "blob")
        // If parsing throws, the link is treated as off-host.
        val sameHost = runCatching { u.host == Uri.parse(pageUrl).host }.getOrDefault(false)
        // Returning false keeps the load in the WebView. Same-host non-http(s) schemes still go
        // out.
        if (inApp || (sameHost && (u.scheme == "http" || u.scheme == "https"))) return false
        // Returning true cancels the WebView's own navigation.
        view.context.openExternal(u)
        return true
    }
}
