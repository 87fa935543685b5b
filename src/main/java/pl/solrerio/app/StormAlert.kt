/*
 * Checks the server for weather alerts at the user's places and turns each new one into a
 * notification and an event-log entry. schedule registers a periodic background job, and check
 * does the fetch. check records the outcome in a private preferences file, and status reads it
 * back. StormStatusRow shows that stored status in settings and offers a manual check. Alerts
 * already handled are remembered by day, place and level, so each one is announced only once.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Alerty meteo dla lokalizacji użytkownika (kanał App.CHANNEL_STORMS). */
object StormAlert {
    /** Stan ostatniego sprawdzenia: kiedy (0 = nigdy), aktywne alerty (etykiety), błąd. */
    data class Status(val checkedAt: Long, val alerts: List<String>, val error: String?, val enabled: Boolean)

    /**
     * One preferences file, "storm", holds the whole state: "checked" time, "error" text, the
     * "seen" key set and the "alerts" labels as a JSON array.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("storm", Context.MODE_PRIVATE)

    /** Okresowy StormWorker co 30 min, gdy jest sieć. */
    fun schedule(ctx: Context) {
        /**
         * The unique name with KEEP means that calling this again leaves an existing schedule as
         * it is instead of restarting its period.
         */
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "storm-alerts", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(StormWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /** Etykieta alertu jak na liście Android Auto (CarData.storms), z nazwą miejsca. */
    private fun label(a: JSONObject): String =
        a.optString("place").ifBlank { "?" } + ": " + (if (a.optInt("level") >= 3) "⛈️ burza" else "⚡ możliwa burza") +
            (a.optString("at").takeIf { it.isNotBlank() }?.let { " od $it" } ?: "")

    /**
     * Alerty (poziom ≥ 2) dla moich miejsc z /api/storm-alerts. Nowy alert (miejsce, dzień, poziom)
     * daje powiadomienie i wpis w dzienniku; każdy tylko raz. Stan zapisuje się dla [status].
     */
    fun check(ctx: Context) {
        // Without a token this returns before writing anything, so status keeps showing the
        // previous check.
        if (Prefs(ctx).token.isBlank()) return
        val p = sp(ctx)
        val alerts = try {
            val (code, body) = Api.request(Prefs(ctx), "GET", "/api/storm-alerts?min=2", null)
            // A non-200 reply is thrown as an IOException, so it is recorded the same way as a
            // network failure.
            if (code != 200) throw IOException("HTTP $code")
            JSONObject(body).optJSONArray("alerts") ?: JSONArray()
        } catch (e: Exception) {
            // Only the time and the error are written before rethrowing, so the stored alert
            // labels and seen keys from the last success stay as they were.
            p.edit().putLong("checked", System.currentTimeMillis()).putString("error", e.message ?: e.javaClass.simpleName).apply()
            throw e
        }
        val day = LocalDate.now().toString()
        // Seen keys begin with today's date, so keys from earlier days are dropped here and the
        // same alert is announced again on a new day.
        val seen = p.getStringSet("seen", emptySet())!!.filter { it.startsWith(day) }.toMutableSet()
        val labels = ArrayList<String>()
        for (i in 0 until alerts.length()) {
            val a = alerts.getJSONObject(i)
            val text = label(a)
            labels += text
            // For place_id 12 at level 3 the key is "<day>/12/3". A rise from level 2 to 3 gives a
            // new key, so it notifies again.
            val key = "$day/${a.opt("place_id")}/${a.optInt("level")}"
            // A key already seen skips the log and the notification, but its label was already
            // added, so it still appears in the status list.
            if (!seen.add(key)) continue
            EventLog.add(ctx, (if (a.optInt("level") >= 3) "alert burzowy: " else "alert meteo: ") + text)
            // The log entry and the seen key are kept even when no notification is shown, so this
            // alert will not notify on a later check.
            if (canNotify(ctx)) {
                val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                // The id comes from the key's hash, so different alerts get separate notifications
                // on the "storms" channel.
                ctx.getSystemService(NotificationManager::class.java).notify(key.hashCode(),
                    NotificationCompat.Builder(ctx, "storms")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(text)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(open?.let { PendingIntent.getActivity(ctx, 7200, it, PendingIntent.FLAG_IMMUTABLE) })
                        .setAutoCancel(true).build())
            }
        }
        // A successful check clears any earlier error and replaces the stored labels with this
        // run's full list, including repeats.
        p.edit().putLong("checked", System.currentTimeMillis()).remove("error")
            .putStringSet("seen", seen).putString("alerts", JSONArray(labels).toString()).apply()
    }

    /**
     * checkedAt is 0 until the first check is recorded. enabled is computed on each call and is
     * not stored.
     */
    fun status(ctx: Context): Status {
        val p = sp(ctx)
        val a = JSONArray(p.getString("alerts", "[]"))
        return Status(p.getLong("checked", 0), (0 until a.length()).map { a.getString(it) }, p.getString("error", null), canNotify(ctx))
    }
}

/** Wiersz ustawień „Alerty Meteo”: stan ostatniego sprawdzenia i „Sprawdź teraz”. */
@Composable
fun StormStatusRow(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The status is read once, on first composition, and changes only when refreshStormStatus
    // writes to st.
    val st = remember { mutableStateOf(StormAlert.status(ctx)) }
    val busy = remember { mutableStateOf(false) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Alerty Meteo", style = MaterialTheme.typography.bodyMedium)
            val s = st.value
            Text(
                when {
                    // The order matters: an error hides the older labels that are still stored,
                    // and "brak" shows only after a successful check that found nothing.
                    s.checkedAt == 0L -> "–"
                    s.error != null -> fmtTime(s.checkedAt) + " · " + s.error
                    s.alerts.isEmpty() -> fmtTime(s.checkedAt) + " · brak"
                    else -> fmtTime(s.checkedAt) + "\n" + s.alerts.joinToString("\n")
                } + if (s.enabled) "" else " · 🔕",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // busy is set before the launch and disables the button. Both state holders go to
        // refreshStormStatus.
        OutlinedButton(onClick = { busy.value = true; scope.launch { refreshStormStatus(ctx, st, busy) } }, enabled = !busy.value) {
            Text("Sprawdź teraz")
        }
    }
}
