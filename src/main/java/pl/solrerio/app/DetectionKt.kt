@file:JvmName("DetectionKt")

package pl.solrerio.app

import android.content.Context

internal const val TAG = "Detection"

/** Wejście do pojazdu: sygnał dla trwającej jazdy albo start nowej. */
fun vehicleEnter(ctx: Context, trigger: String) {
    if (!Prefs(ctx).autoActivity) return
    // A running recording gets the enter event as a signal instead of a second start.
    if (TrackingService.running) {
        TrackingService.signal(ctx, "pl.solrerio.app.VEHICLE_ENTER")
        return
    }
    // Po ręcznym zatrzymaniu auto-start czeka 5 minut.
    if (System.currentTimeMillis() - TrackingService.manualStopAt < 5 * 60_000L) return
    // Example: a manual stop 4 minutes ago still blocks this start, while one 5 minutes ago lets
    // it through.
    startSafely(ctx, trigger)
}

/** System może odrzucić start usługi w tle wyjątkiem — zapisujemy go w logu zamiast
 *  przerywać proces. */
fun startSafely(ctx: Context, trigger: String, plate: String? = null, category: String? = null) {
    try {
        TrackingService.start(ctx, trigger, plate, category)
    } catch (e: Exception) {
        EventLog.add(ctx, "BŁĄD: system zablokował start nagrywania w tle (${triggerName(trigger)}): ${e.javaClass.simpleName}")
    }
}
