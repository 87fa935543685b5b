package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Powiadomienia z dziennika zespołu (team-events) – inne telefony dodały/
 * zmieniły coś we wspólnych obiektach. Sprawdzane okresowo przez WorkManager.
 * Własne ids (od NOTIF_BASE) i własny kanał „team".
 */
object TeamEvents {
    private const val NOTIF_BASE = 7300

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("team_events", Context.MODE_PRIVATE)

    /** Pobiera zdarzenia zespołów; zwraca je razem z max_rev serwera. */
    fun fetch(ctx: Context, query: String): Pair<List<TeamEvent>, Long> {
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/team-events?$query", null)
        if (code != 200) {
            // Prefer the server's "error" text. If the body isn't JSON or the text is blank, fall
            // back to the status code.
            val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "HTTP $code"
            throw HttpError(code, msg)
        }
        val j = JSONObject(body)
        // A missing "events" array counts as no events.
        val arr = j.optJSONArray("events") ?: JSONArray()
        val events = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            TeamEvent(
                id = e.optInt("id"), rev = e.optLong("rev"),
                place = e.optString("place"), author = e.optString("author"),
                mine = e.optBoolean("mine"), kind = e.optString("kind"),
                info = e.optJSONObject("info") ?: JSONObject(),
                updatedAt = e.optString("updated_at"),
            )
        }
        return events to j.optLong("max_rev")
    }

    /** Czytelny opis jednego zdarzenia (bez autora). */
    fun text(e: TeamEvent): String {
        val i = e.info
        val note = i.optString("note").let { if (it.isBlank()) "" else " „$it”" }
        return when (e.kind) {
            "shared" -> "dodał(a) obiekt do zespołu"
            "unshared" -> "wyłączył(a) obiekt z zespołu"
            "deleted" -> "usunął(-ęła) obiekt"
            "transfer_out" -> "przeniósł(-osła) ${i.optInt("count")} obiektów " +
                "do zespołu „${i.optString("team")}”"
            "transfer_in" -> {
                val how = if (i.optString("mode") == "copy") "skopiował(a) "
                          else "przeniósł(-osła) "
                "$how${i.optInt("count")} obiektów z zespołu „${i.optString("team")}”"
            }
            "edited" -> {
                // Unknown field keys are shown as they come. An empty array falls back to
                // "obiekt".
                val names = i.optJSONArray("fields")?.let { a ->
                    (0 until a.length()).map { FIELDS[a.getString(it)] ?: a.getString(it) }
                        .joinToString(", ").ifBlank { "obiekt" }
                } ?: "obiekt"
                "zmienił(a) $names"
            }
            "locked" -> "zablokował(a) obiekt – tylko do odczytu"
            "unlocked" -> "odblokował(a) obiekt"
            "photos" -> {
                // A missing count is treated as a single photo.
                val n = i.optInt("count", 1)
                "dodał(a) $n ${plZdjec(n)} do dokumentacji"
            }
            "comment" -> {
                val ctxNote = i.optString("marker_note").let { if (it.isBlank()) "" else " przy zadaniu „$it”" }
                val body = if (note.isNotBlank()) ":$note" else ""
                "napisał(a)$ctxNote$body"
            }
            "marker_added" -> "dodał(a) zadanie$note"
            "marker_note" -> "poprawił(a) notatkę zadania$note"
            "marker_deleted" -> "usunął(-ęła) zadanie$note"
            "marker_done" -> "odhaczył(a) zadanie$note"
            "marker_reopened" -> "otworzył(a) ponownie zadanie$note"
            "member_added" -> "dodał(a) do zespołu: ${i.optString("name")}"
            "member_removed" -> "usunął(-ęła) z zespołu: ${i.optString("name")}"
            "plan" -> i.optString("text", "plan dnia")
            else -> e.kind
        }
    }

    fun plZdjec(n: Int) = when {
        n == 1 -> "zdjęcie"
        // Polish plural: 2–4, 22–24, 32… give "zdjęcia". 12–14, 0, 5–21 give "zdjęć". Only 1 gives
        // "zdjęcie".
        n % 10 in 2..4 && n % 100 !in 12..14 -> "zdjęcia"
        else -> "zdjęć"
    }

    private val FIELDS = mapOf(
        "name" to "nazwę", "area" to "obrys", "position" to "położenie",
        "radius" to "promień", "kind" to "rodzaj",
    )
    private val TIME_FMT = DateTimeFormatter.ofPattern("d.MM, HH:mm")

    /**
     * An unparseable timestamp yields an empty string instead of throwing.
     */
    fun time(iso: String): String = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(TIME_FMT)
    }.getOrDefault("")

    private val DAY_RX = Regex("\\d{4}-\\d{2}-\\d{2}")

    /**
     * "Otwórz" z powiadomienia. Zwykłe zdarzenie → sama apka. „plan" → od razu
     * ekran planu (opcjonalnie na wskazany dzień).
     */
    private fun openIntent(ctx: Context, reqCode: Int, planDay: String?, openPlan: Boolean): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (openPlan) {
            intent.putExtra("open_plan", true)
            if (planDay != null) intent.putExtra("plan_day", planDay)
        }
        // Each notification passes its own reqCode. With the same code, FLAG_UPDATE_CURRENT would
        // overwrite the other notification's open_plan and plan_day extras, because extras don't
        // make PendingIntents distinct.
        return PendingIntent.getActivity(ctx, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        // bez zespołów nie ma po co budzić telefonu co 15 min
        if (Prefs(ctx).token.isBlank() || Prefs(ctx).teams.isEmpty()) {
            wm.cancelUniqueWork("team-events"); return
        }
        // zmieniony interwał → nadpisz istniejące zadanie, inaczej zostaw
        val shouldUpdate = sp(ctx).getInt("sched_min", 0) != 15
        wm.enqueueUniquePeriodicWork(
            "team-events",
            if (shouldUpdate) ExistingPeriodicWorkPolicy.UPDATE
            else ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(TeamEventsWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
        if (shouldUpdate) sp(ctx).edit().putInt("sched_min", 15).apply()
    }

    /**
     * Concurrent calls would read the same rev and post the same events twice.
     */
    @Synchronized
    fun check(ctx: Context) {
        val prefs = Prefs(ctx)
        if (prefs.token.isBlank() || prefs.teams.isEmpty()) return  // bez zespołów nie ma co pytać
        val last = sp(ctx).getLong("rev", 0)
        val (events, maxRev) = fetch(ctx, "after_rev=$last&others=1&limit=50")
        // Save the cursor before any early return, so the first run and runs without notifications
        // still advance it. Taking the max also covers a missing max_rev (read as 0). A full page
        // after the first run only moves the cursor to its last event, so the rest come next run.
        // If fetch throws, the cursor stays put and the next run asks again from the same rev.
        val fullPage = last != 0L && events.size >= 50
        val newRev = if (fullPage) events.maxOf { it.rev }
                     else maxOf(maxRev, events.maxOfOrNull { it.rev } ?: 0L)
        sp(ctx).edit().putLong("rev", newRev).apply()
        // With no stored cursor, the backlog is only skipped. The cursor was already saved above,
        // so only later events will notify.
        if (last == 0L || events.isEmpty()) return   // pierwsze uruchomienie zapamiętuje „teraz"
        if (events.any { it.kind == "plan" }) PlanCache.refresh(ctx)   // plan się zmienił – odśwież cache
        if (!canNotify(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // Five or more events collapse into one summary under NOTIF_BASE, and only the last 8 are
        // listed.
        if (events.size > 4) {
            // dużo naraz – jedno zbiorcze powiadomienie z ostatnimi 8 zdarzeniami
            val top = events.lastOrNull { it.kind == "plan" }   // najnowszy plan
            // A day that isn't yyyy-MM-dd is dropped, and the plan screen opens without a day.
            val day = top?.info?.optString("day")?.takeIf { it.matches(DAY_RX) }
            val lines = events.takeLast(8).map { e ->
                "${e.author} ${text(e)}" +
                    (if (e.place.isNotBlank()) " – ${e.place}" else "")
            }
            nm.notify(NOTIF_BASE, NotificationCompat.Builder(ctx, "team")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Zespół: ${events.size} nowości")
                .setContentText(lines.last())
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(lines.joinToString("\n")))
                .setContentIntent(openIntent(ctx, NOTIF_BASE, day, openPlan = top != null))
                .setAutoCancel(true).build())
            return
        }
        events.forEach { e ->
            // osobne id dla każdego zdarzenia, powyżej zbiorczego NOTIF_BASE
            val id = NOTIF_BASE + 1 + (e.id % 10000)
            val day = if (e.kind == "plan") e.info.optString("day").takeIf { it.matches(DAY_RX) } else null
            nm.notify(id, NotificationCompat.Builder(ctx, "team")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(e.place.ifBlank { "Zespół" })
                .setContentText("${e.author} ${text(e)}")
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("${e.author} ${text(e)}"))
                .setContentIntent(openIntent(ctx, id, day, openPlan = e.kind == "plan"))
                .setAutoCancel(true).build())
        }
    }
}
