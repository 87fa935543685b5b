package pl.solrerio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

/**
 * Powiadomienie „Cel wizyty" (kanał App.CHANNEL_VISITS). Otwiera MainActivity z dodatkami
 * visit_nid (id powiadomienia), visit_day, visit_place i visit_place_id; z nich [reqFrom]
 * odtwarza pytanie.
 */
object VisitNotify {
    /** null, gdy intencja nie pochodzi z tego powiadomienia (brak visit_day). */
    fun reqFrom(i: Intent): VisitReq? {
        val day = i.getStringExtra("visit_day") ?: return null
        val id = i.getIntExtra("visit_place_id", -1)
        return VisitReq(day, i.getStringExtra("visit_place") ?: "", id.takeIf { it >= 0 })
    }

    fun cancel(ctx: Context, nid: Int) {
        ctx.getSystemService(NotificationManager::class.java).cancel(nid)
    }
}
