/*
 * Shows a dialog with the status of the GPS fix and a key/value list built from the passed-in fix,
 * the clock `now` and a live satellite count. The caller supplies the fix, `level`, permission,
 * enabled flag and `now`. While the dialog is in composition, a GnssStatus callback writes into
 * `sats`. The status line and the rows are rebuilt from these inputs on every recomposition.
 */
package pl.solrerio.app

import android.annotation.SuppressLint
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Okno ze szczegółami fixa GPS i satelitami (liczonymi z GnssStatus, dopóki okno jest otwarte). */
@SuppressLint("MissingPermission")
@Composable
fun GpsDetailsDialog(fix: Location?, level: Int, perm: Boolean, enabled: Boolean, now: Long, color: Color, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // (w użyciu, widoczne); null = brak danych
    var sats by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Keyed on `perm`, so granting permission while the dialog is open restarts the effect and
    // registers the callback. Leaving composition disposes it and unregisters.
    DisposableEffect(perm) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        val cb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(s: GnssStatus) {
                // Counts the indices whose satellite is used in the fix. For example, 12 reported
                // satellites with 7 used give (7, 12).
                sats = (0 until s.satelliteCount).count { s.usedInFix(it) } to s.satelliteCount
            }
        }
        // When permission is missing, nothing is registered. A registration that throws counts as
        // false. `on` records whether onDispose must unregister.
        val on = perm && runCatching { lm.registerGnssStatusCallback(cb, Handler(Looper.getMainLooper())) }.getOrDefault(false)
        onDispose { if (on) lm.unregisterGnssStatusCallback(cb) }
    }
    // The branches are checked in order, so missing permission hides location-off and level. Any
    // level other than 2 or 3 reads "szukam fixa".
    val state = when {
        !perm -> "brak zgody na lokalizację"
        !enabled -> "lokalizacja wyłączona"
        level == 2 -> "dokładny fix"
        level == 3 -> "fix niedokładny"
        else -> "szukam fixa"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).background(color, CircleShape))
                Spacer(Modifier.width(10.dp))
                Text("GPS")
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(state, style = MaterialTheme.typography.bodyMedium)
                // The satellite row appears only after the first callback. The fix rows appear
                // only when `fix` is non-null, and each optional field only when its has* flag is
                // set.
                val rows = buildList {
                    sats?.let { (used, seen) -> add("Satelity" to "$used w użyciu / $seen widocznych") }
                    fix?.let { f ->
                        add("Współrzędne" to "%.6f, %.6f".format(PL, f.latitude, f.longitude))
                        if (f.hasAccuracy()) add("Dokładność" to "± %.0f m".format(PL, f.accuracy))
                        if (f.hasAltitude()) add("Wysokość" to "%.0f m n.p.m.".format(PL, f.altitude))
                        // Speed is in m/s, so multiplying by 3.6 gives km/h; for example, 10 m/s
                        // becomes 36.
                        if (f.hasSpeed()) add("Prędkość" to fmtKmh(f.speed * 3.6))
                        if (f.hasBearing()) add("Kierunek" to compassPt(f.bearing))
                        // Integer division gives whole seconds, so now 1 005 400 ms and fix time 1
                        // 000 000 ms give 5 s. A fix time after `now` is clamped to 0.
                        add("Wiek fixa" to "${((now - f.time) / 1000).coerceAtLeast(0)} s")
                    }
                }
                // The labels take 45% of the row width and the values 55%, so the value column
                // lines up across rows.
                rows.forEach { (k, v) ->
                    Row {
                        Text(k, Modifier.weight(0.45f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(v, Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
    )
}
