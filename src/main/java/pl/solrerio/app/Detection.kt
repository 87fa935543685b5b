/*
 * Subscribes to Activity Recognition for two feeds: entering and leaving a vehicle, sent to
 * ActivityTransitionReceiver, and periodic activity readings, sent to ActivityUpdateReceiver.
 * register checks the permission first, then the autoActivity preference, and only then requests
 * both feeds. unregister cancels both. Each path rebuilds the same PendingIntents, so a removal
 * matches what register requested. Failures are written to EventLog and never thrown.
 */
package pl.solrerio.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/** Wykrywanie jazdy przez Activity Recognition: przejścia do pojazdu i z pojazdu
 *  oraz okresowy odczyt aktywności. */
object Detection {
    /**
     * Request code 100 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
     * which lets unregister cancel the subscription made here.
     */
    private fun pendingIntent(ctx: Context): PendingIntent {
        val base = Intent(ctx, ActivityTransitionReceiver::class.java)
        // MUTABLE — receiver dostaje wynik jako extra
        return PendingIntent.getBroadcast(
            ctx, 100, base,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    // Okresowe odczyty aktywności (co UPDATE_INTERVAL_MS).
    private fun updatesIntent(ctx: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            ctx, 101, Intent(ctx, ActivityUpdateReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /** Zarejestruj wykrywanie, gdy jest zgoda i auto jest włączone; bez zgody — tylko wpis
     *  w logu; przy wyłączonym auto — wyrejestruj. */
    fun register(ctx: Context) {
        // The listeners below capture this application context, not the caller's context.
        val app = ctx.applicationContext
        if (ContextCompat.checkSelfPermission(
                app, Manifest.permission.ACTIVITY_RECOGNITION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            EventLog.add(app, "Wykrywanie jazdy wyłączone: brak uprawnienia „Aktywność fizyczna”")
            return
        }
        // If the preference is switched off, calling register removes any existing subscriptions.
        if (!Prefs(app).autoActivity) { unregister(app); return }

        // Wejście do pojazdu i wyjście z niego.
        val transitions = listOf(
            ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build(),
            ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build()
        )
        // The two requests are separate tasks, so one can fail while the other succeeds. Only this
        // one logs success.
        ActivityRecognition.getClient(app)
            .requestActivityTransitionUpdates(
                ActivityTransitionRequest(transitions), pendingIntent(app)
            )
            .addOnSuccessListener { Log.i(TAG, "Wykrywanie jazdy włączone") }
            .addOnFailureListener {
                EventLog.add(app, "BŁĄD: nie udało się włączyć wykrywania jazdy: ${it.message}")
            }
        // With UPDATE_INTERVAL_MS at 60_000, a reading is requested about once a minute. The error
        // text below says "every minute", so it must change with the constant.
        ActivityRecognition.getClient(app)
            .requestActivityUpdates(UPDATE_INTERVAL_MS, updatesIntent(app))
            .addOnFailureListener {
                EventLog.add(app, "BŁĄD: odczyt aktywności co minutę: ${it.message}")
            }
    }

    fun unregister(ctx: Context) {
        // Without the permission it returns at once and leaves any earlier subscriptions in place.
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACTIVITY_RECOGNITION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        ActivityRecognition.getClient(ctx).removeActivityTransitionUpdates(pendingIntent(ctx))
        ActivityRecognition.getClient(ctx).removeActivityUpdates(updatesIntent(ctx))
    }

    /** Odstęp okresowego odczytu aktywności. */
    const val UPDATE_INTERVAL_MS = 60_000L
}
