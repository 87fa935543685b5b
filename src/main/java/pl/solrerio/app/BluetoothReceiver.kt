/*
 * Starts or stops tracking on Bluetooth connect and disconnect broadcasts, but only with
 * auto-Bluetooth enabled and only for a device that is linked to a vehicle or matches the stored
 * car address. Each accepted event is first written to the event log with a readable vehicle
 * description.
 */
package pl.solrerio.app

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Start/stop śledzenia po połączeniu z samochodowym Bluetooth. */
class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = Prefs(ctx)
        if (!prefs.autoBluetooth) return
        val device = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // A broadcast without a device or address is dropped.
        val mac = device?.address ?: return
        val linked = prefs.vehicleForMac(mac)
        // Case-insensitive; a null stored car address never matches.
        val isCar = prefs.carMac.equals(device.address, true)
        if (linked == null && !isCar) return  // nie te sprzęty -> ignoruj (konkretny pojazd albo podstawowy samochód)
        // opis pojazdu do wpisu w dzienniku zdarzeń
        val what = when {
            // A blank vehicle name falls back to the pair's first value.
            linked != null -> "${linked.second.name.ifBlank { linked.first }} (${linked.first}, ${categoryName(linked.second.category).lowercase()})"
            else           -> prefs.carName ?: "autem"
        }
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                EventLog.add(ctx, "Bluetooth: połączono z $what")
                // Both vehicle values are null when only the stored car matched.
                startSafely(ctx, "bluetooth", linked?.first, linked?.second?.category)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                EventLog.add(ctx, "Bluetooth: rozłączono z $what")
                TrackingService.signal(ctx, "pl.solrerio.app.BT_OFF")
            }
        }
    }
}
