/*
 * Keeps GPS recording sessions, their points and a capped event log in one local SQLite database,
 * reached through a single process-wide helper returned by get. A session moves through text
 * statuses. createSession opens it as "recording", and addPoint adds point rows and builds up the
 * count and distance. finishSession then either deletes the session or queues it as "pending",
 * claimForUpload moves it to "uploading", and markUploaded, markFailed or releaseUpload settle it.
 * Resumable sessions that ended within RESUME_MS stay out of pendingSessionIds, so reopenRecent
 * can continue them, and recoverStale repairs states left behind when the process was killed.
 */
package pl.solrerio.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * onCreate builds the version-5 schema directly, so any column added in onUpgrade must also appear
 * in the CREATE statements here, or fresh installs and upgraded installs will differ.
 */
class Db private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "solrerio.db", null, 5) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE sessions (
                id TEXT PRIMARY KEY,
                started_at INTEGER NOT NULL,
                ended_at INTEGER,
                trigger TEXT,
                status TEXT NOT NULL,
                point_count INTEGER NOT NULL DEFAULT 0,
                distance_m REAL NOT NULL DEFAULT 0,
                error TEXT,
                uploaded_at INTEGER,
                server_status TEXT,
                resumable INTEGER NOT NULL DEFAULT 0,
                plate TEXT,
                category TEXT,
                offroad TEXT)"""
        )
        // Points are linked to sessions only by session_id, with no foreign key, so deleteSession
        // and markUploaded delete them explicitly.
        db.execSQL(
            """CREATE TABLE points (
                session_id TEXT NOT NULL,
                t INTEGER NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                acc REAL,
                spd REAL)"""
        )
        // The composite index serves the per-session queries ordered by t, and the max(t) subquery
        // in finishSession.
        db.execSQL("CREATE INDEX points_session ON points (session_id, t)")
        createEvents(db)
    }

    /**
     * The steps add up: a version-2 database skips the first block and runs the <3, <4 and <5
     * blocks in order, ending with all three newer session columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF NOT EXISTS lets the same helper run here and in onCreate without failing.
        if (oldVersion < 2) createEvents(db)
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE sessions ADD COLUMN resumable INTEGER NOT NULL DEFAULT 0")
            // Failed sessions whose error text contains that zero-points message are reclassified
            // as uploaded, and their error is cleared.
            db.execSQL("UPDATE sessions SET status = 'uploaded', error = NULL WHERE status = 'failed' AND error LIKE '%poprawnych punktów (0)%'")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE sessions ADD COLUMN plate TEXT")
            db.execSQL("ALTER TABLE sessions ADD COLUMN category TEXT")
        }
        if (oldVersion < 5) db.execSQL("ALTER TABLE sessions ADD COLUMN offroad TEXT")
    }

    private fun createEvents(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS events (t INTEGER NOT NULL, msg TEXT NOT NULL)")
    }

    // --- dziennik zdarzeń ----------------------------------------------------

    fun addEvent(t: Long, msg: String) {
        // Every insert is followed by a trim. In SQLite, LIMIT -1 means no limit, so the subquery
        // selects every row after the 1000 newest by t.
        val db = writableDatabase
        db.insert("events", null, ContentValues().apply {
            put("t", t)
            put("msg", msg)
        })
        // Ogranicz dziennik do 1000 najnowszych wpisów.
        db.execSQL("DELETE FROM events WHERE rowid IN (SELECT rowid FROM events ORDER BY t DESC LIMIT -1 OFFSET 1000)")
    }

    fun events(limit: Int): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        // Rows with the same t are ordered by rowid, so the later insert comes first. limit is
        // placed directly into the SQL text.
        readableDatabase.rawQuery("SELECT t, msg FROM events ORDER BY t DESC, rowid DESC LIMIT $limit", null)
            .use { c -> while (c.moveToNext()) out += c.getLong(0) to c.getString(1) }
        return out
    }

    // Zdarzenia od podanego momentu, rosnąco w czasie, najwyżej [limit] wpisów.
    fun eventsSince(since: Long, limit: Int = 3000): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        // The since bound is inclusive (>=), unlike pointsSince, which uses a strict >.
        readableDatabase.rawQuery(
            "SELECT t, msg FROM events WHERE t >= ? ORDER BY t, rowid LIMIT $limit",
            arrayOf(since.toString())
        ).use { c -> while (c.moveToNext()) out += c.getLong(0) to c.getString(1) }
        return out
    }

    fun clearEvents() {
        writableDatabase.delete("events", null, null)
    }

    // --- sesje ---------------------------------------------------------------

    fun createSession(id: String, startedAt: Long, trigger: String, plate: String? = null, category: String? = null) {
        // point_count, distance_m and resumable take their column defaults of 0. A null plate or
        // category is stored as NULL.
        writableDatabase.insert("sessions", null, ContentValues().apply {
            put("id", id)
            put("started_at", startedAt)
            put("trigger", trigger)
            put("status", "recording")
            put("plate", plate)
            put("category", category)
        })
    }

    // Ustawia tablicę rejestracyjną i kategorię pojazdu sesji.
    fun setVehicle(id: String, plate: String, category: String) {
        writableDatabase.update("sessions", ContentValues().apply {
            put("plate", plate)
            put("category", category)
        }, "id = ?", arrayOf(id))
    }

    // Zmienia samą kategorię sesji.
    fun setCategory(id: String, category: String) {
        writableDatabase.update("sessions", ContentValues().apply { put("category", category) },
            "id = ?", arrayOf(id))
    }

    /**
     * The transaction keeps the point row and the session counters in step. If either statement
     * throws, endTransaction rolls both back, so point_count keeps matching the stored rows.
     */
    fun addPoint(sessionId: String, t: Long, lat: Double, lon: Double, acc: Double?, spd: Double?, addDistance: Double) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insert("points", null, ContentValues().apply {
                put("session_id", sessionId)
                put("t", t)
                put("lat", lat)
                put("lon", lon)
                // An omitted acc or spd is left as NULL in the row.
                if (acc != null) put("acc", acc)
                if (spd != null) put("spd", spd)
            })
            db.execSQL(
                "UPDATE sessions SET point_count = point_count + 1, distance_m = distance_m + ? WHERE id = ?",
                arrayOf(addDistance, sessionId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Koniec sesji zapisujemy z czasu ostatniego punktu, a gdy punktów brak — z [endedAt].
    // Zwraca false, jeśli sesji nie ma albo jest poniżej progów (wtedy zostaje usunięta).
    fun finishSession(id: String, endedAt: Long, resumable: Boolean = false): Boolean {
        val db = writableDatabase
        // One query reads the counters and the time of the latest point. The subquery gives NULL
        // when the session has no points, and a missing session ends the method with false.
        val stats = db.rawQuery(
            "SELECT point_count, distance_m, (SELECT max(t) FROM points WHERE session_id = ?) FROM sessions WHERE id = ?",
            arrayOf(id, id)
        ).use { c -> if (c.moveToFirst()) Triple(c.getInt(0), c.getDouble(1), if (c.isNull(2)) null else c.getLong(2)) else null }
            ?: return false
        val (pointCount, distanceM, lastPointAt) = stats
        // Both thresholds must be met. For example, 9 points over 500 m is deleted, while 10
        // points over exactly 300.0 m is kept.
        if (pointCount < MIN_POINTS || distanceM < MIN_DISTANCE_M) {
            deleteSession(id)
            return false
        }
        db.update("sessions", ContentValues().apply {
            put("status", "pending")
            // The session's end time comes from its last recorded point, so a late call to
            // finishSession does not stretch the session past its data.
            put("ended_at", lastPointAt ?: endedAt)
            put("resumable", if (resumable) 1 else 0)
        }, "id = ?", arrayOf(id))
        return true
    }

    // Stan ponownie otwartej sesji.
    data class Resumed(val id: String, val startedAt: Long, val points: Int, val distanceM: Double)

    // Ponownie otwiera niedawno zakończoną sesję oznaczoną jako resumable.
    fun reopenRecent(now: Long): Resumed? {
        /**
         * With now = 1,000,000 ms, the cutoff is 700,000, so only resumable pending sessions that
         * ended at 700,000 or later qualify, the latest first.
         */
        val found = readableDatabase.rawQuery(
            "SELECT id, started_at, point_count, distance_m FROM sessions WHERE status = 'pending' AND resumable = 1 AND ended_at >= ? ORDER BY ended_at DESC LIMIT 1",
            arrayOf((now - RESUME_MS).toString())
        ).use { c ->
            if (c.moveToFirst()) Resumed(c.getString(0), c.getLong(1), c.getInt(2), c.getDouble(3))
            else null
        } ?: return null
        val db = writableDatabase
        /**
         * Besides restoring "recording", the session's end time is cleared and resumable is reset,
         * so a second reopen needs a new finishSession with resumable = true.
         */
        val updated = db.update("sessions", ContentValues().apply {
            put("status", "recording")
            putNull("ended_at")
            put("resumable", 0)
        }, "id = ? AND status = 'pending'", arrayOf(found.id))
        // Zwracamy null, jeśli sesja przestała być 'pending' między odczytem a aktualizacją.
        return if (updated == 1) found else null
    }

    // Przejmuje sesję do wysyłki tylko wtedy, gdy wciąż czeka w kolejce.
    fun claimForUpload(id: String): Boolean {
        val db = writableDatabase
        // The status check makes the claim exclusive: when two callers race for the same pending
        // session, only one update changes a row and returns true.
        return db.update("sessions", ContentValues().apply { put("status", "uploading") },
            "id = ? AND status = 'pending'", arrayOf(id)) == 1
    }

    fun releaseUpload(id: String, error: String) {
        // Only a session still in "uploading" is put back in the queue, with the error kept.
        // Sessions already uploaded or failed stay as they are.
        writableDatabase.update("sessions", ContentValues().apply {
            put("status", "pending"); put("error", error)
        }, "id = ? AND status = 'uploading'", arrayOf(id))
    }

    // Moment, do którego wstrzymana jest wysyłka niedawno zakończonych sesji resumable.
    fun heldUntil(now: Long): Long? = readableDatabase.rawQuery(
        "SELECT max(ended_at) FROM sessions WHERE status = 'pending' AND resumable = 1 AND ended_at >= ?",
        arrayOf((now - RESUME_MS).toString())
    ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) + RESUME_MS else null }

    // Proces mógł zostać zabity podczas zapisu/uploadu. "recording" z poprzedniego procesu
    // zostaje zakończone; "uploading" musi wrócić do kolejki, inaczej zostaje na zawsze.
    fun recoverStale(processStart: Long) {
        // Interrupted uploads are requeued first. Then every session still "recording" that
        // started before processStart is finished, with processStart as the fallback end time and
        // no resume, so one below the thresholds is deleted.
        writableDatabase.execSQL("UPDATE sessions SET status = 'pending' WHERE status = 'uploading'")
        val old = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT id FROM sessions WHERE status = 'recording' AND started_at < ?",
            arrayOf(processStart.toString())
        ).use { c -> while (c.moveToNext()) old += c.getString(0) }
        old.forEach { finishSession(it, processStart, resumable = false) }
    }

    fun deleteSession(id: String) {
        val db = writableDatabase
        // The points are removed before the session row, so a session is never left behind
        // pointing at points that still exist.
        db.delete("points", "session_id = ?", arrayOf(id))
        db.delete("sessions", "id = ?", arrayOf(id))
    }

    /**
     * This is the counterpart of heldUntil: a resumable session is returned only once its end time
     * is older than now − RESUME_MS. Until then, reopenRecent can still take it.
     */
    fun pendingSessionIds(now: Long = System.currentTimeMillis()): List<String> {
        val out = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT id FROM sessions WHERE status = 'pending' AND (resumable = 0 OR ended_at < ?) ORDER BY started_at",
            arrayOf((now - RESUME_MS).toString())
        ).use { c -> while (c.moveToNext()) out += c.getString(0) }
        return out
    }

    /**
     * The method returns from inside use, which closes the cursor before the row is handed back.
     */
    fun session(id: String): SessionRow? {
        readableDatabase.rawQuery(
            "SELECT $COLS FROM sessions WHERE id = ?", arrayOf(id)
        ).use { c -> return if (c.moveToFirst()) row(c) else null }
    }

    fun recentSessions(limit: Int): List<SessionRow> {
        val out = mutableListOf<SessionRow>()
        readableDatabase.rawQuery(
            "SELECT $COLS FROM sessions ORDER BY started_at DESC LIMIT $limit", null
        ).use { c -> while (c.moveToNext()) out += row(c) }
        return out
    }

    // --- offroad (JSON) ------------------------------------------------------

    // Zapisuje JSON offroadu dla sesji.
    fun setOffroad(id: String, json: String) {
        writableDatabase.execSQL("UPDATE sessions SET offroad = ? WHERE id = ?", arrayOf(json, id))
    }

    /**
     * Returns null both when the session does not exist and when no offroad JSON has been stored
     * for it.
     */
    fun offroad(id: String): String? =
        readableDatabase.rawQuery("SELECT offroad FROM sessions WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }

    // Zwraca punkty (t, lat, lon) późniejsze niż podany znacznik czasu.
    fun pointsSince(sessionId: String, since: Long): List<DoubleArray> {
        readableDatabase.rawQuery(
            "SELECT t, lat, lon FROM points WHERE session_id = ? AND t > ? ORDER BY t",
            arrayOf(sessionId, since.toString())
        ).use { c ->
            val out = mutableListOf<DoubleArray>()
            // Each array holds t, lat and lon in that order, with the millisecond timestamp
            // converted to Double.
            while (c.moveToNext()) out += doubleArrayOf(c.getLong(0).toDouble(), c.getDouble(1), c.getDouble(2))
            return out
        }
    }

    // Zwraca każdy zapisany punkt sesji (t, lat, lon, acc) w kolejności czasu.
    // Kursor + wywołanie zwrotne zamiast listy, więc punkty nie są ładowane naraz do pamięci.
    fun forEachPoint(sessionId: String, f: (t: Long, lat: Double, lon: Double, acc: Double?) -> Unit) {
        readableDatabase.rawQuery(
            "SELECT t, lat, lon, acc FROM points WHERE session_id = ? ORDER BY t",
            arrayOf(sessionId)
        ).use { c ->
            while (c.moveToNext()) {
                // A NULL accuracy is passed to the callback as null rather than 0.0.
                f(
                    c.getLong(0), c.getDouble(1), c.getDouble(2),
                    if (c.isNull(3)) null else c.getDouble(3)
                )
            }
        }
    }

    fun markUploaded(id: String) {
        val db = writableDatabase
        // The status is set whatever the current state is. Afterwards, only the session row and
        // its counters remain for history.
        db.update("sessions", ContentValues().apply {
            put("status", "uploaded")
            put("uploaded_at", System.currentTimeMillis())
            putNull("error")
        }, "id = ?", arrayOf(id))
        db.delete("points", "session_id = ?", arrayOf(id))  // zostają tylko metadane sesji
    }

    fun markFailed(id: String, error: String) {
        writableDatabase.update("sessions", ContentValues().apply {
            // Only a session that is pending or uploading can become failed, so an uploaded
            // session is never downgraded.
            put("status", "failed"); put("error", error)
        }, "id = ? AND status IN ('pending', 'uploading')", arrayOf(id))
    }

    // Ustawia tylko błąd, bez zmiany statusu i bez usuwania punktów.
    fun setError(id: String, error: String) {
        writableDatabase.update("sessions", ContentValues().apply { put("error", error) },
            "id = ?", arrayOf(id))
    }

    fun setServerStatus(id: String, status: String) {
        writableDatabase.update("sessions", ContentValues().apply { put("server_status", status) },
            "id = ?", arrayOf(id))
    }

    /**
     * The column indexes follow the order in COLS, so changing one requires changing the other.
     */
    private fun row(c: Cursor) = SessionRow(
        id = c.getString(0),
        startedAt = c.getLong(1),
        endedAt = if (c.isNull(2)) null else c.getLong(2),
        trigger = c.getString(3),
        status = c.getString(4),
        pointCount = c.getInt(5),
        distanceM = c.getDouble(6),
        error = c.getString(7),
        serverStatus = c.getString(8),
        plate = c.getString(9),
        category = c.getString(10),
    )

    companion object {
        private const val COLS = "id, started_at, ended_at, trigger, status, point_count, distance_m, error, server_status, plate, category"
        // 5 × 60,000 gives 300,000 ms, the window during which a finished resumable session can
        // still be reopened and is held back from upload.
        const val RESUME_MS = 5 * 60_000L
        // Sesje poniżej tych progów są usuwane przy zakończeniu.
        const val MIN_POINTS = 10
        const val MIN_DISTANCE_M = 300.0

        @Volatile private var instance: Db? = null

        // Double-checked locking on the @Volatile field creates only one instance even when
        // several threads race. Using the application context avoids holding on to an Activity.
        fun get(ctx: Context): Db = instance ?: synchronized(this) {
            instance ?: Db(ctx.applicationContext).also { instance = it }
        }
    }
}
