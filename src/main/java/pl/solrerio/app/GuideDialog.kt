/*
 * Shows a full-screen dialog that points the user toward a marker's coordinates. While the dialog
 * is in composition, a fused location client pushes high-accuracy fixes into Compose state, and a
 * rotation-vector sensor does the same with the device heading. Both listeners are removed when
 * the composition leaves. Each recomposition recomputes distance and bearing from the latest fix
 * to the marker, then shows either an arrival message or a compass drawing, followed by the
 * distance, direction text and GPS hints. Until the first fix arrives, a progress spinner takes
 * the place of that block.
 */
package pl.solrerio.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.max
import kotlin.math.roundToInt

// Full-screen dialog that guides the user to a marker using GPS and compass.
@Composable
fun GuideDialog(marker: Marker, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null until the first location callback delivers a fix; the UI treats null as still waiting
    // for GPS.
    var location by remember { mutableStateOf<Location?>(null) }
    // Azimuth in degrees within [0, 360), written by the sensor listener; it stays 0 when no
    // rotation sensor exists.
    var heading by remember { mutableFloatStateOf(0f) }
    // Starts true and is corrected once the effect looks up the sensor, so the first frame assumes
    // a compass.
    var hasCompass by remember { mutableStateOf(true) }

    // Keyed on Unit, so both listeners register once per dialog composition and are not restarted
    // when location or heading change.
    DisposableEffect(Unit) {
        val fused = LocationServices.getFusedLocationProviderClient(context)
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location = it }
            }
        }
        // Requests a fix every 1000 ms at high accuracy, and accepts one as often as every 500 ms.
        val request = com.google.android.gms.location.LocationRequest
            .Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
            .setMinUpdateIntervalMillis(500)
            .build()
        // requestLocationUpdates throws when location permission is missing; catching it keeps the
        // dialog open, waiting on the spinner, after a short toast. Callbacks run on the main
        // looper, so state writes happen on the main thread.
        runCatching {
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        }.onFailure {
            Toast.makeText(context, "Brak zgody na lokalizację", Toast.LENGTH_SHORT).show()
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // A null sensor means no compass; the arrow is then drawn relative to north and an
        // explanatory note is shown.
        hasCompass = rotationSensor != null
        // Rotacja urządzenia przeliczona na azymut (kierunek względem północy).
        val listener = object : SensorEventListener {
            private val rotation = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent) {
                // The rotation vector becomes a 3x3 matrix, from which getOrientation fills
                // azimuth, pitch and roll in radians; only the azimuth at index 0 is used.
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // The azimuth arrives in [-180, 180]; adding 360 and taking the remainder maps -90
                // to 270 and leaves 90 as 90.
                heading = (azimuth + 360) % 360
            }

            override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) = Unit
        }
        rotationSensor?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }

        // Without these removals both listeners would keep firing and holding the context after
        // the dialog closes.
        onDispose {
            fused.removeLocationUpdates(callback)
            sensorManager.unregisterListener(listener)
        }
    }

    // usePlatformDefaultWidth false lets the Surface fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank note falls back to a fixed title.
                Text(
                    marker.note.takeIf { it.isNotBlank() } ?: "Zadanie",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                marker.placeName?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // This spacer and the one after the guidance block share the leftover height
                // equally, centering that block between header and buttons.
                Spacer(Modifier.weight(1f))

                // Copied into a local val so the null check smart-casts; the delegated state
                // property cannot be smart-cast.
                val here = location
                if (here == null) {
                    CircularProgressIndicator()
                    Text("Czekam na GPS…", modifier = Modifier.padding(top = 12.dp))
                } else {
                    // distanceBetween writes the distance in metres at index 0 and the initial
                    // bearing in degrees at index 1, so two slots suffice.
                    val results = FloatArray(2)
                    Location.distanceBetween(here.latitude, here.longitude, marker.lat, marker.lon, results)
                    // The bearing at index 1 lies in [-180, 180] and is normalised the same way as
                    // the heading, e.g. -45 becomes 315.
                    val distance = results[0]
                    // Namiar na zadanie względem północy.
                    val bearing = (results[1] + 360) % 360

                    // Arrival means being within the larger of 4 m and the fix's reported
                    // accuracy: with accuracy 10 m, being 8 m away counts; with accuracy 2 m the
                    // threshold stays 4 m.
                    if (distance <= max(4f, here.accuracy)) {
                        Text("🎯", fontSize = 120.sp)
                        Text("Jesteś na miejscu", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    } else {
                        Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                            // Read here because the Canvas draw lambda is not composable and
                            // cannot reach MaterialTheme.
                            val color = MaterialTheme.colorScheme.primary
                            androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                                // Heading is passed even without a compass, in which case it is
                                // still 0.
                                drawGuideCompass(bearing, hasCompass, heading, color)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Below 1000 m whole metres are shown, e.g. 437.6 gives "438 m", and 999.6
                    // gives "1000 m". From 1000 m it switches to kilometres with two decimals,
                    // e.g. 1534 m gives 1.53 km.
                    Text(
                        if (distance < 1000) "${distance.roundToInt()} m" else "%.2f km".format(PL, distance / 1000),
                        style = MaterialTheme.typography.displayMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // Joins the direction name for the bearing, the fix's accuracy and, only when
                    // the marker has one, the marker's own accuracy.
                    val detail = buildString {
                        append(compassName(bearing))
                        append(" · GPS ±${here.accuracy.roundToInt()} m")
                        marker.accuracyM?.let { append(" · zadanie ±${it.roundToInt()} m") }
                    }
                    Text(detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (!hasCompass) {
                        Text(
                            "Telefon nie ma kompasu – strzałka pokazuje kierunek względem północy (góra ekranu).",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary, textAlign = TextAlign.Center,
                        )
                    }
                    // The weak-signal hint appears once reported accuracy exceeds 15 m.
                    if (here.accuracy > 15f) {
                        Text("Słaby sygnał GPS – podejdź na otwartą przestrzeń.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Shown whether or not a fix exists.
                Text("Trzymaj telefon poziomo, górą przed sobą.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights keep both buttons the same width; the exit label may wrap to
                    // two lines to fit.
                    OutlinedButton(onClick = { navigateToMarker(context, marker) }, modifier = Modifier.weight(1f)) {
                        Text("Nawigacja", maxLines = 1, textAlign = TextAlign.Center)
                    }
                    FilledTonalButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                        Text("Wyjdź z nawigacji", maxLines = 2, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}
