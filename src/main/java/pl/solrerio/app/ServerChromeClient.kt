/*
 * Logs every WebView console message to logcat. It answers geolocation prompts by comparing the
 * requesting origin's host with the page URL's host.
 */
package pl.solrerio.app

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient

/** Console → logcat (tag SolreRioWeb); auto-grants geolocation for same-host origins. */
class ServerChromeClient(private val pageUrl: String) : WebChromeClient() {
    override fun onConsoleMessage(m: android.webkit.ConsoleMessage): Boolean {
        android.util.Log.d("SolreRioWeb", "${m.messageLevel()} ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
        // Returning true tells the WebView that the message was handled.
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: android.webkit.GeolocationPermissions.Callback) {
        // Grant geolocation only to the serving host.
        val sameHost = runCatching { Uri.parse(origin).host == Uri.parse(pageUrl).host }.getOrDefault(false)
        callback.invoke(origin, sameHost, false)
    }
}
