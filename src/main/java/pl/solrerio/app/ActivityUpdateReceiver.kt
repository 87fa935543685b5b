package pl.solrerio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Odbiornik co-minutowych odczytów aktywności. Zasady:
 * - jeśli nie śledzimy, a IN_VEHICLE >= 75% – wchodzimy, o ile automatyczny start jest włączony
 *   i minęło 5 min od ręcznego zatrzymania;
 * - jeśli śledzimy z oczekującym wyjściem, a IN_VEHICLE >= 75% – cofamy wyjście;
 * - jeśli śledzimy bez oczekującego wyjścia, a on_foot/walking >= 75% – sygnalizujemy wyjście.
 */
class ActivityUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) return
        val res = ActivityRecognitionResult.extractResult(intent) ?: return
        val inVeh = res.getActivityConfidence(DetectedActivity.IN_VEHICLE)
        // The higher of the ON_FOOT and WALKING confidences counts as walking.
        val onFoot = maxOf(res.getActivityConfidence(DetectedActivity.ON_FOOT), res.getActivityConfidence(DetectedActivity.WALKING))
        when {
            // The vehicle branch is checked first, so a walking reading is ignored whenever
            // IN_VEHICLE is also at least 75.
            inVeh >= 75 -> {
                // Auto start waits 300_000 ms, that is 5 minutes, after a manual stop.
                if (!TrackingService.running && Prefs(ctx).autoActivity &&
                    System.currentTimeMillis() - TrackingService.manualStopAt >= 300_000L
                ) {
                    EventLog.add(ctx, "Czujniki (odczyt co minutę): jazda autem, pewność $inVeh%")
                    vehicleEnter(ctx, "activity")
                } else if (TrackingService.running && TrackingService.exitPending) {
                    EventLog.add(ctx, "Czujniki (odczyt co minutę): jednak jazda autem, pewność $inVeh%")
                    TrackingService.signal(ctx, "pl.solrerio.app.VEHICLE_ENTER")
                }
            }
            // The exit is signalled once; later readings are skipped while it is pending.
            onFoot >= 75 && TrackingService.running && !TrackingService.exitPending -> {
                EventLog.add(ctx, "Czujniki (odczyt co minutę): chodzenie, pewność $onFoot%")
                TrackingService.signal(ctx, "pl.solrerio.app.VEHICLE_EXIT")
            }
        }
    }
}
