/*
 * Builds an immutable snapshot of several runtime permission grants, the notification state from
 * canNotify, and the app's battery-optimization exemption. Nothing updates after creation, so read
 * has to be called again to see changes the user makes.
 */
package pl.solrerio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.core.content.ContextCompat

/** Snapshot uprawnień/ustawień wymaganych do działania logiki. */
data class Setup(
    val location: Boolean,
    val background: Boolean,
    val notifications: Boolean,
    val activity: Boolean,
    val bluetooth: Boolean,
    val battery: Boolean,
    val camera: Boolean,
) {
    /**
     * Counts false flags among six of the seven fields, leaving camera out, so a snapshot with
     * only camera denied gives missing 0 and allOk true.
     */
    val missing get() = listOf(location, background, notifications, activity, bluetooth, battery).count { !it }
    val allOk get() = missing == 0

    companion object {
        fun read(ctx: Context): Setup {
            fun has(ctx: Context, p: String) =
                ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

            val pm = ctx.getSystemService(PowerManager::class.java)
            return Setup(
                location = has(ctx, Manifest.permission.ACCESS_FINE_LOCATION),
                background = has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                notifications = canNotify(ctx),
                activity = has(ctx, Manifest.permission.ACTIVITY_RECOGNITION),
                bluetooth = has(ctx, Manifest.permission.BLUETOOTH_CONNECT),
                battery = pm.isIgnoringBatteryOptimizations(ctx.packageName),
                camera = has(ctx, Manifest.permission.CAMERA),
            )
        }
    }
}
