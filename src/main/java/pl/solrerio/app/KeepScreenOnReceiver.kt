package pl.solrerio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.View

/** Drives keepScreenOn that only holds while the phone is charging (ACTION_BATTERY_CHANGED → plugged). */
class KeepScreenOnReceiver(private val view: View) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // EXTRA_PLUGGED is 0 on battery. A null intent or a missing extra also counts as
        // unplugged.
        view.keepScreenOn = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }
}
