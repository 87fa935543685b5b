/*
 * Turns IN_VEHICLE activity-transition broadcasts into event-log entries and one tracking action.
 * The events are sorted oldest first and each is logged with its age. Only the newest event then
 * decides what happens: an enter calls vehicleEnter with source "activity", and an exit signals
 * TrackingService with VEHICLE_EXIT.
 */
package pl.solrerio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/** Odbiera przejścia aktywności IN_VEHICLE: wejście do pojazdu i wyjście z niego. */
class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val res = ActivityTransitionResult.extractResult(intent) ?: return
        val vehicle = res.transitionEvents
            .filter { it.activityType == DetectedActivity.IN_VEHICLE }
            .sortedBy { it.elapsedRealTimeNanos } // od najstarszego do najnowszego
        // Returning here keeps vehicle.last() below from failing on an empty list.
        if (vehicle.isEmpty()) return
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        vehicle.forEach { ev ->
            val ago = (nowNanos - ev.elapsedRealTimeNanos) / 1_000_000_000
            val isEnter = ev.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
            // Only enter events get the automatic-start-off note, and this receiver still calls
            // vehicleEnter below without checking that setting.
            val autoTxt = if (isEnter && !Prefs(ctx).autoActivity) " – automatyczny start wyłączony" else ""
            EventLog.add(ctx, (if (isEnter) "Czujniki: wejście do pojazdu" else "Czujniki: wyjście z pojazdu") + " (sprzed $ago s)$autoTxt")
        }
        // Reaguj na ostatnie zdarzenie z listy (po posortowaniu = najnowsze).
        if (vehicle.last().transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            vehicleEnter(ctx, "activity")
        } else {
            TrackingService.signal(ctx, "pl.solrerio.app.VEHICLE_EXIT")
        }
    }
}
