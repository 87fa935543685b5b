package pl.solrerio.app

import android.content.Context

/** Alerty meteo dla lokalizacji użytkownika (kanał App.CHANNEL_STORMS). */
object StormAlert {
    /** Okresowy StormWorker; kolejkuje go tu część „alerty" (issue 15) razem z check(). */
    fun schedule(ctx: Context) {}
}
