/*
 * Handles the status broadcast from a PackageInstaller session and branches on it. A pending user
 * action starts the system's confirmation screen, success is written to the event log, and every
 * other status is logged and also raised as a notification on the "updates" channel.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.app.NotificationCompat

/** Wynik sesji PackageInstaller z [Updater.install]: prośba o potwierdzenie, sukces albo błąd. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing name extra becomes an empty string, so the messages still build but show no
        // version.
        val name = intent.getStringExtra("name").orEmpty()
        // A missing status extra defaults to STATUS_FAILURE and so falls into the failure branch.
        when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // System pyta użytkownika o zgodę na instalację: pokaż jego okno.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The confirmation intent is started from a receiver context rather than an
                // activity, which is why FLAG_ACTIVITY_NEW_TASK is added. If the extra is absent,
                // nothing is started.
                @Suppress("DEPRECATION")
                (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
                    ?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> EventLog.add(ctx, "Aktualizacja: zainstalowano wersję $name")
            else -> {
                // When the system supplies no message, the raw status number is shown instead.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $st"
                EventLog.add(ctx, "Aktualizacja: instalacja wersji $name nieudana ($msg)")
                // Id 7101 differs from the new-version notification's 7100, so a failure notice
                // does not replace it, but a later failure replaces an earlier one.
                ctx.getSystemService(NotificationManager::class.java).notify(7101,
                    NotificationCompat.Builder(ctx, "updates")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle("Nie zainstalowano wersji $name")
                        .setContentText(msg)
                        .setAutoCancel(true).build())
            }
        }
    }
}
