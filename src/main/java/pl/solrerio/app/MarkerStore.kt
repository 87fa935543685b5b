/*
 * Keeps a local outbox of marker edits and deletions in private shared preferences: a JSON object
 * of pending markers keyed by client id and a JSON array of client ids to delete. Every change
 * schedules MarkerSyncWorker, which reports back through sent and deletedSent, while merge lays
 * the outbox over a server list. The read-modify-write methods are synchronized so callers and the
 * worker never overwrite each other's stored JSON.
 */
package pl.solrerio.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object MarkerStore {
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("markers", Context.MODE_PRIVATE)

    @Synchronized
    fun pending(ctx: Context): List<Marker> {
        val j = JSONObject(sp(ctx).getString("pending", "{}") ?: "{}")
        return j.keys().asSequence().map { Marker.fromJson(j.getJSONObject(it), true) }.toList()
    }

    @Synchronized
    fun deleted(ctx: Context): Set<String> {
        val arr = JSONArray(sp(ctx).getString("deleted", "[]") ?: "[]")
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    @Synchronized
    fun save(ctx: Context, m: Marker) {
        val j = JSONObject(sp(ctx).getString("pending", "{}") ?: "{}")
        // Keying by client id makes a second save of the same marker replace the earlier pending
        // version rather than add a duplicate.
        j.put(m.clientId, m.toJson())
        sp(ctx).edit().putString("pending", j.toString()).apply()
        MarkerSyncWorker.schedule(ctx)
    }

    @Synchronized
    fun delete(ctx: Context, clientId: String) {
        val j = JSONObject(sp(ctx).getString("pending", "{}") ?: "{}")
        // A marker that never reached the server (not sent from here, no server id) needs no remote delete
        val wasPending = j.has(clientId) && !sp(ctx).getBoolean("sent_$clientId", false) && j.getJSONObject(clientId).optInt("id") == 0
        j.remove(clientId)
        val deleted = deleted(ctx).toMutableSet()
        // Every other id is queued for a remote delete; deleting the same id twice leaves one
        // entry because the set absorbs duplicates.
        if (!wasPending) deleted.add(clientId)
        sp(ctx).edit()
            .putString("pending", j.toString())
            .putString("deleted", JSONArray(deleted.toList()).toString())
            .apply()
        MarkerSyncWorker.schedule(ctx)
    }

    @Synchronized
    internal fun sent(ctx: Context, m: Marker) {
        val j = JSONObject(sp(ctx).getString("pending", "{}") ?: "{}")
        // The entry is removed only if it still equals what was uploaded; if the marker was edited
        // during the upload, the newer version stays pending for the next run.
        if (j.optJSONObject(m.clientId)?.toString() == m.toJson().toString()) j.remove(m.clientId)
        sp(ctx).edit()
            .putString("pending", j.toString())
            .putBoolean("sent_${m.clientId}", true)
            .apply()
    }

    @Synchronized
    internal fun deletedSent(ctx: Context, clientId: String) {
        val deleted = deleted(ctx).toMutableSet()
        deleted.remove(clientId)
        sp(ctx).edit().putString("deleted", JSONArray(deleted.toList()).toString()).apply()
    }

    fun merge(ctx: Context, server: List<Marker>, filter: (Marker) -> Boolean): List<Marker> {
        val pending = pending(ctx).associateBy { it.clientId }
        val deleted = deleted(ctx)
        val list = server.filterNot { it.clientId in deleted }.map { serverMarker ->
            val local = pending[serverMarker.clientId]
            // A pending local edit wins over the server copy, except for place id and name, which
            // always come from the server.
            if (local == null) serverMarker else local.copy(placeId = serverMarker.placeId, placeName = serverMarker.placeName)
        }
        // Local-only markers come first, then the server ones
        val localOnly = pending.values.filter { p -> list.none { it.clientId == p.clientId } }
            .filter(filter)
        // The filter applies only to local-only markers. Markers that are not done sort before
        // done ones (false before true), newest createdAt first within each group.
        return (localOnly + list).sortedWith(compareBy<Marker> { it.done }.thenByDescending { it.createdAt })
    }
}
