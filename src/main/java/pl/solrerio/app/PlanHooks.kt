package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

object PlanHooks {
  /**
   * All three timestamps start at 0, so the first fix passes every throttle below. They are plain
   * fields with no locking.
   */
  private var lastRefresh = 0L
  private var lastEtaAt = 0L
  private var lastTeamAt = 0L

  /**
   * Wyjazd ze stanowiska lokalizacji. Zwraca `true`, gdy zaliczony planowany
   * przystanek ma przypisany Cel.
   */
  fun onExit(ctx: Context, placeId: Int): Boolean {
    val plan = PlanCache.today(ctx) ?: return false
    val stop = plan.stops.firstOrNull { it.placeId == placeId } ?: return false
    // optymistycznie odnotuj lokalnie + odśwież piny
    PlanCache.markLocal(ctx, "vis_${stop.id}")
    PlanNotif.update(ctx)
    AutoPin.sync(ctx)
    // Refresh runs only after the status call succeeds. runCatching swallows failures, and the
    // local mark stays set.
    Thread { runCatching {
      PlanApi.status(ctx, stop.id, JSONObject().put("visited", true))
      PlanCache.refresh(ctx)
    } }.start()
    EventLog.add(ctx, "Plan dnia: „${stop.name}” zaliczony" +
      if (stop.purpose.isNotBlank()) " – cel z planu: ${stop.purpose}" else "")
    // po zaliczeniu przystanku pytamy „nawigować dalej?"
    if (Prefs(ctx).planNavAsk) askNext(ctx, stop)
    // True only when the stop has a non-blank purpose, whatever askNext did.
    return stop.purpose.isNotBlank()
  }

  /**
   * Wejście na stanowisko planowanego przystanku — wysyła przybycie raz na przystanek.
   */
  fun onEnter(ctx: Context, placeId: Int) {
    val plan = PlanCache.today(ctx) ?: return
    val stop = plan.stops.firstOrNull { it.placeId == placeId } ?: return
    if (stop.arrivedAt != null) return       // przybycie już odnotowane
    // lokalny claim — unikniesz ponownego wysłania po wyjściu/wejściu
    if (PlanCache.isMarked(ctx, "arr_${stop.id}")) return
    PlanCache.markLocal(ctx, "arr_${stop.id}")
    Thread { runCatching {
      PlanApi.status(ctx, stop.id, JSONObject().put("arrived", true))
    } }.start()
  }

  /** Odświeża plan (10 min), team-events (3 min) i ETA przystanku (3 min). */
  fun onFix(ctx: Context, l: Location) {
    val now = System.currentTimeMillis()
    // 600 000 ms. The time is stored before the thread starts, so fixes arriving meanwhile don't
    // start a second refresh.
    if (now - lastRefresh > 10 * 60_000) {
      lastRefresh = now
      Thread { PlanCache.refresh(ctx) }.start()
    }
    // sprawdzaj zdarzenia teamów co ~3 min
    if (now - lastTeamAt > 3 * 60_000) {
      lastTeamAt = now
      val p = Prefs(ctx)
      if (p.token.isNotBlank() && p.teams.isNotEmpty())
        Thread { runCatching { TeamEvents.check(ctx) } }.start()
    }
    // lastEtaAt is stored only once a shared target is found, so a missing plan or unshared target
    // lets the next fix try again.
    if (now - lastEtaAt < 3 * 60_000) return
    val plan = PlanCache.today(ctx) ?: return
    // ETA na PIERWSZY nieujęty przystanek (bez visitedAt i bez lokalnego claimu arr_)
    val target = plan.stops.firstOrNull { it.visitedAt == null && !PlanCache.isMarked(ctx, "arr_${it.id}") } ?: return
    // Only the first open stop counts. If it isn't shared, later shared stops get no ETA.
    if (!target.shared) return
    lastEtaAt = now
    // Bearing is passed only above 4 m/s (14.4 km/h).
    val fix = if (l.hasBearing() && l.hasSpeed() && l.speed > 4f) l else null
    Thread { runCatching {
      val r = Remote.route(ctx, l.latitude, l.longitude, target.lat, target.lon, fix?.bearing)
      // r.second is taken as minutes. For example, 12.5 becomes 750 s added to the current Warsaw
      // time, sent as ISO-8601 with its offset.
      val eta = OffsetDateTime.now(ZoneId.of("Europe/Warsaw")).plusSeconds((r.second * 60).toLong())
      PlanApi.status(ctx, target.id, JSONObject().put("eta", eta.toString()).put("live", true))
    } }.start()
  }

  /** „Nawigować dalej?" (planNavAsk) — po zaliczeniu przystanku pyta
   *  o NASTĘPNY w planie z gotowym przyciskiem Nawiguj.
   *  Ze stacji końcowej (ostatni przystanek) nie pytamy — nie ma dokąd jechać. */
  private fun askNext(ctx: Context, done: PlanStop) {
    val plan = PlanCache.today(ctx) ?: return
    val idx = plan.stops.indexOfFirst { it.id == done.id }
    // If done isn't found, idx is -1 and drop(0) searches the whole list. No unvisited stop after
    // it means no prompt.
    val next = plan.stops.drop(idx + 1).firstOrNull { it.visitedAt == null } ?: return
    if (!canNotify(ctx)) return
    // Codes 7600..8599 for non-negative ids. Ids 1000 apart share a code, and FLAG_UPDATE_CURRENT
    // then reuses one PendingIntent.
    val nav = PendingIntent.getActivity(ctx, 7600 + (next.id % 1000),
      Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${next.lat},${next.lon}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val open = PendingIntent.getActivity(ctx, 7599,
      Intent(ctx, MainActivity::class.java).putExtra("open_plan", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val body = buildString {
      append("Następny w planie: ${next.name}")
      if (next.legKm > 0) {
        append(" · ${"%.0f".format(PL, next.legKm)} km, ok. ${next.legMin.toInt()} min")
      }
      next.fixed?.let { append(" · na $it") }
    }
    val n = NotificationCompat.Builder(ctx, "visits")
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle("Nawigować dalej?")
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(open)
      .addAction(0, "Nawiguj", nav)
      .setAutoCancel(true)
      .setTimeoutAfter(30 * 60_000L)   // po 30 min zniknie sama
      .build()
    // A fixed id, so a newer prompt replaces the previous one.
    ctx.getSystemService(NotificationManager::class.java).notify(7598, n)
  }
}
