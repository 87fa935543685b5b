/*
 * Reports device status to the server and applies the reply's maintenance data and app version
 * codes to preferences. schedule registers PulseWorker to run every 15 minutes while a network is
 * connected, and each run calls send. Pending outages travel with the pulse and are marked sent
 * only after a 200 reply, so they are retried on the next pulse otherwise.
 */
package pl.solrerio.app

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object Pulse {
    fun send(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        // Without a stored token no request is made and the pulse counts as failed.
        if (prefs.token.isBlank()) return false
        SyncState.refreshQueue(ctx)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // True only if one of the three most recent sessions has status "recording"; a database
        // error counts as not recording.
        val recording = runCatching {
            Db.get(ctx).recentSessions(3).any { it.status == "recording" }
        }.getOrDefault(false)
        val j = JSONObject()
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("android", Build.VERSION.RELEASE)
            .put("queue", runCatching { Db.get(ctx).pendingSessionIds().size }.getOrDefault(0))
            .put("photos", runCatching { PhotoQueue.all(ctx).size }.getOrDefault(0))
            .put("recording", recording)
            .put("battery_unrestricted", pm.isIgnoringBatteryOptimizations(ctx.packageName))
            .put("power_save", pm.isPowerSaveMode)
            .put("latency_ms", SyncState.latencyMs)
        val out = Outages.pending()
        if (out.length() > 0) j.put("outages", out)
        // Any exception during the request becomes null and is treated like a non-200 reply.
        val res = runCatching {
            Api.request(prefs, "POST", "/api/device/pulse", j.toString().toByteArray(Charsets.UTF_8))
        }.getOrNull()
        val ok = res != null && res.first == 200
        if (res != null && ok) {
            // A malformed reply body is ignored and the pulse still returns true; missing keys
            // store 0.
            runCatching {
                val body = JSONObject(res.second)
                Maint.fromJson(ctx, body.optJSONObject("maint"))
                Prefs(ctx).minAppCode = body.optLong("min_app", 0L)
                Prefs(ctx).stableCode = body.optLong("stable_code", 0L)
                Prefs(ctx).betaCode = body.optLong("beta_code", 0L)
            }
        }
        if (ok && out.length() > 0) Outages.sent(out)
        return ok
    }

    fun schedule(ctx: Context) {
        if (Prefs(ctx).token.isBlank()) return
        val req = PeriodicWorkRequestBuilder<PulseWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing "pulse" schedule in place, so calling this again does not
        // restart its 15-minute period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "pulse", ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }
}
