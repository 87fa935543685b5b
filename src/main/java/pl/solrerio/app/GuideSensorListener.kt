/*
 * Turns rotation vector events into a smoothed heading in degrees from geographic north. It
 * corrects the magnetic azimuth by the declination at the current location and eases toward the
 * target.
 */
package pl.solrerio.app

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import android.location.Location

internal class GuideSensorListener(
    private val rotationMatrix: FloatArray,
    private val orientation: FloatArray,
    private val here: MutableState<Location?>,
    private val heading: MutableFloatState
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // azymut względem północy geograficznej
        val decl = here.value?.let {
            GeomagneticField(
                it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(),
                System.currentTimeMillis()
            ).declination
        } ?: 0f
        // The azimuth arrives in radians within -π..π, and adding 360 keeps the modulo result in
        // 0..360; for example, -30° plus a declination of 5 gives 335.
        val target = (Math.toDegrees(orientation[0].toDouble()).toFloat() + decl + 360f) % 360f
        // wygładzanie vs. drgania (LPF po najkrótszej różnicy kątów)
        var delta = target - heading.floatValue
        // Wraps delta to the shortest turn: a target of 10 against a heading of 350 gives 20, not
        // -340.
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        // Each event moves 15% of the gap, and the added 360 keeps the value nonnegative before
        // the modulo.
        heading.floatValue = (heading.floatValue + 0.15f * delta + 360f) % 360f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
