/*
 * Keeps one ongoing, silent notification showing the next open stop of today's cached plan, with a
 * Nawiguj button that starts navigation to that stop and a tap that opens the plan tab. update
 * rebuilds the whole content from PlanCache and Prefs on every call and re-posts it under the
 * fixed ID, which replaces the earlier version. When there is nothing to show, it cancels that ID
 * instead.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.ZoneId

/** Stała notyfikacja z tym, co DALEJ w planie dnia, bez wchodzenia
 *  w rozpiskę. „Nawiguj" = od razu nawigacja na następny przystanek. */
object PlanNotif {
  const val ID = 7597

  /** Przelicza zawartość według bieżącego planu; bez otwartych przystanków
   *  notyfikacja znika. */
  fun update(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val plan = PlanCache.today(ctx)
    // A stop counts as open only while it has no visitedAt and no local vis_ mark, so a stop
    // marked locally drops out before the server confirms it.
    val open = plan?.stops?.filter { it.visitedAt == null && !PlanCache.isMarked(ctx, "vis_${it.id}") }
      .orEmpty()
    if (!Prefs(ctx).planOngoing || plan == null || open.isEmpty() || !canNotify(ctx)) {
      nm.cancel(ID); return
    }
    val next = open.first()
    // Local marks count as done here: 5 stops with 2 open gives "3/5 zaliczone".
    val done = plan.stops.size - open.size
    val arrive = next.arrive?.let {
      Instant.ofEpochMilli(it).atZone(ZoneId.of("Europe/Warsaw")).format(PLAN_NOTIF_HM)
    }
    val title = "Następny: ${next.name}"
    val body = buildString {
      if (next.legKm > 0) append("%.0f km".format(PL, next.legKm))
      if (arrive != null) { if (isNotEmpty()) append(" · "); append("ok. $arrive") }
      next.fixed?.let { if (isNotEmpty()) append(" · "); append("na $it") }
      if (isNotEmpty()) append(" · ")
      append("$done/${plan.stops.size} zaliczone")
      if (next.purpose.isNotBlank()) append("\nCel: ${next.purpose}")
      // Names up to three stops after next, and the ellipsis appears only when more than four
      // stops are open.
      if (open.size > 1) append("\nPotem: " + open.drop(1).take(3).joinToString(" → ") { it.name } +
        if (open.size > 4) " …" else "")
    }
    val nav = PendingIntent.getActivity(ctx, 7601,
      Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${next.lat},${next.lon}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val openPlan = PendingIntent.getActivity(ctx, 7602,
      Intent(ctx, MainActivity::class.java).putExtra("open_plan", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // The collapsed view shows only the first body line, and the silent, alert-once flags keep
    // repeated updates quiet.
    nm.notify(ID, NotificationCompat.Builder(ctx, "plan")
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle(title)
      .setContentText(body.substringBefore('\n'))
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(openPlan)
      .addAction(0, "Nawiguj", nav)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build())
  }
}
