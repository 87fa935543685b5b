/*
 * Logs a boot entry for BOOT_COMPLETED and an update entry for any other action, then re-registers
 * detection and queues an upload.
 */
package pl.solrerio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        EventLog.add(ctx, if (intent.action == "android.intent.action.BOOT_COMPLETED") "Telefon uruchomiony" else "Aplikacja zaktualizowana")
        Detection.register(ctx)
        Upload.enqueue(ctx)
    }
}
