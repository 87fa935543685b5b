/*
 * Holds sync status as Compose state, with every write sent to the main thread through onMain.
 * begin and end bracket each request around a synchronized counter. level reduces the fields to 1,
 * 2 or 3, and refreshQueue counts pending work.
 */
package pl.solrerio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

object SyncState {
    var inflight by mutableIntStateOf(0); private set
    var lastOkAt by mutableLongStateOf(0L); private set
    var latencyMs by mutableLongStateOf(-1L); private set
    var lastErrAt by mutableLongStateOf(0L); private set
    var queue by mutableIntStateOf(0)
    var blipAt by mutableLongStateOf(0L); private set
    private var activeCount = 0
    private val main = Handler(Looper.getMainLooper())

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    fun blip() {
        val at = System.currentTimeMillis()
        onMain {
            // The time is taken before posting, and blips within 120 ms of the last accepted one
            // are dropped.
            if (at - blipAt > 120L) blipAt = at
        }
    }

    @Synchronized
    fun begin() {
        activeCount += 1
        // The count is copied under the lock, so the posted write shows this call's value.
        val count = activeCount
        onMain { inflight = count }
    }

    @Synchronized
    fun end(ok: Boolean, ms: Long) {
        // An unmatched end leaves zero rather than going negative.
        activeCount = (activeCount - 1).coerceAtLeast(0)
        val count = activeCount
        val now = System.currentTimeMillis()
        onMain {
            inflight = count
            if (ok) {
                lastOkAt = now
                latencyMs = ms
            } else {
                lastErrAt = now
            }
        }
    }

    fun level(now: Long = System.currentTimeMillis()): Int {
        val okAgeMin = (now - lastOkAt) / 60000.0
        // A success 10 minutes ago with an error 2 minutes ago gives level 1.
        val mostlyOk = lastOkAt != 0L && okAgeMin <= 15.0 &&
            (lastErrAt <= lastOkAt || now - lastErrAt >= 5 * 60 * 1000L)
        return when {
            !mostlyOk -> 1
            // Latency -1 means no success was recorded yet.
            okAgeMin <= 3.0 && latencyMs.let { it >= 0 && it < 300 } && queue == 0 -> 3
            else -> 2
        }
    }

    fun refreshQueue(ctx: Context) {
        val pendingSessions = runCatching {
            Db.get(ctx).pendingSessionIds().size
        }.getOrDefault(0)
        val pendingPhotos = runCatching { PhotoQueue.all(ctx).size }.getOrDefault(0)
        val value = pendingSessions + pendingPhotos
        onMain { queue = value }
    }
}
