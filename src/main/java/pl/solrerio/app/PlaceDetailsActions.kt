/*
 * Actions for a place's details screen: formatting coordinates, copying them to the clipboard,
 * starting navigation to a point, sharing a text summary, and a button tile that shows an icon
 * above a label. Coordinates are always formatted with Locale.US, so the decimal separator is a
 * dot on every device. Navigation decides which app to open by asking the package manager which
 * apps handle a geo URI and which handle a plain https link.
 */
package pl.solrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.LinkedHashMap
import java.util.Locale

private val visitCache = LinkedHashMap<Int, Pair<Long, List<PlaceVisit>>>()

/**
 * Five decimals, for example 52.123456 and 21.0 give "52.12346, 21.00000".
 */
fun fmtCoords(lat: Double, lon: Double) = String.format(Locale.US, "%.5f, %.5f", lat, lon)
fun mapsLink(lat: Double, lon: Double) = String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", lat, lon)

fun copyCoords(ctx: Context, lat: Double, lon: Double) {
    ctx.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Współrzędne", fmtCoords(lat, lon)))
    Toast.makeText(ctx, "Skopiowano ${fmtCoords(lat, lon)}", Toast.LENGTH_SHORT).show()
}

fun navigateTo(ctx: Context, name: String, lat: Double, lon: Double) {
    val pm = ctx.packageManager
    // The point appears both as the map centre and as the query, with the name as its label. The
    // name is URI-encoded so that spaces or parentheses in it cannot break the URI.
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)", lat, lon, lat, lon, android.net.Uri.encode(name))))
    // Apps that also open plain web links count as browsers and are kept out of the map choice.
    val browserPkgs = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), 0)
        .map { it.activityInfo.packageName }.toSet()
    // Only geo handlers whose package does not also open web links count as map apps.
    val commercial = pm.queryIntentActivities(geo, 0).filter { it.activityInfo.packageName !in browserPkgs }
    val webMaps = Uri.parse(String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f&travelmode=driving", lat, lon))
    // With several map apps, a chooser opens without the browsers. If the only map app is Google
    // Maps, it gets the web driving-directions URL. Any other single app gets the geo intent. With
    // no map app, the web URL goes to any handler.
    val send = when {
        commercial.size > 1 -> {
            // Browsers that also handle geo are listed again as components so the chooser can
            // leave them out.
            val excluded = pm.queryIntentActivities(geo, 0)
                .filter { it.activityInfo.packageName in browserPkgs }
                .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                .toTypedArray()
            Intent.createChooser(geo, "Nawiguj do: $name").putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded)
        }
        commercial.size == 1 && commercial[0].activityInfo.packageName == "com.google.android.apps.maps" ->
            Intent(Intent.ACTION_VIEW, webMaps).setPackage("com.google.android.apps.maps")
        commercial.size == 1 -> Intent(geo).setPackage(commercial[0].activityInfo.packageName)
        else -> Intent(Intent.ACTION_VIEW, webMaps)
    }
    // NEW_TASK allows starting from a context that is not an activity. Any failure to start shows
    // a toast instead.
    try { ctx.startActivity(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (t: Throwable) { Toast.makeText(ctx, "Brak aplikacji z mapami", Toast.LENGTH_SHORT).show() }
}

fun sharePlace(ctx: Context, name: String, lat: Double, lon: Double) {
    // Three lines of text: the name, the five-decimal coordinates and a six-decimal search link.
    val text = "$name\n${fmtCoords(lat, lon)}\n${mapsLink(lat, lon)}"
    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, text), "Udostępnij: $name"))
}

@Composable
internal fun ActionTile(icon: Any, label: String, modifier: Modifier,
                       enabled: Boolean = true, onClick: () -> Unit) {
    // Tiles are at least 60dp high, and the enabled flag is passed straight through to the button.
    FilledTonalButton(onClick = onClick, modifier = modifier.heightIn(min = 60.dp), enabled = enabled,
        shape = RoundedCornerShape(14.dp), contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp),
               horizontalAlignment = Alignment.CenterHorizontally) {
            Ic(icon, 22.dp)
            FitText(label)
        }
    }
}
