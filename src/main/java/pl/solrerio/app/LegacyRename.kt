package pl.solrerio.app

import android.content.Context
import androidx.work.WorkManager
import java.io.File

// Aktualizacja z pierwotnej wersji (nazwa DriveTrack): przenosi preferencje i bazę do nowej nazwy.
// Wykonywane raz (flaga legacy_renamed).
object LegacyRename {
    fun migrate(ctx: Context) {
        val sp = ctx.getSharedPreferences("solrerio", Context.MODE_PRIVATE)
        if (sp.getBoolean("legacy_renamed", false)) return
        val oldPrefs = File(ctx.applicationInfo.dataDir, "shared_prefs/drivetrack.xml")
        val oldDb = ctx.getDatabasePath("drivetrack.db")
        // Returns without setting the flag, so this check repeats on every call.
        if (!oldPrefs.exists() && !oldDb.exists()) return   // świeża instalacja
        // baza — przenieś plik (jeśli nie istnieje nowa)
        runCatching {
            // Moved only when no solrerio.db exists, so current data is never overwritten.
            if (oldDb.exists() && !ctx.getDatabasePath("solrerio.db").exists()) {
                // Journal, WAL and SHM side files move with the main file to keep the database
                // consistent.
                listOf("", "-journal", "-wal", "-shm").forEach { suf ->
                    val s = File(oldDb.path + suf); if (s.exists()) s.renameTo(File(ctx.getDatabasePath("solrerio.db").path + suf))
                }
            }
        }
        // preferencje — skopiuj wartości ze starego pliku (jeśli nowy jeszcze pusty)
        runCatching {
            val old = ctx.getSharedPreferences("drivetrack", Context.MODE_PRIVATE)
            val dst = ctx.getSharedPreferences("solrerio", Context.MODE_PRIVATE)
            // Copies only into an empty target, but the old file is deleted either way.
            if (dst.all.isEmpty()) dst.edit().apply {
                for ((k, v) in old.all) when (v) {
                    is String -> putString(k, v); is Boolean -> putBoolean(k, v)
                    is Int -> putInt(k, v); is Long -> putLong(k, v); is Float -> putFloat(k, v)
                    is Set<*> -> putStringSet(k, v.filterIsInstance<String>().toSet())
                }
            }.commit()
            ctx.deleteSharedPreferences("drivetrack")
        }
        // Set even when a step above failed, so migration is not retried.
        sp.edit().putBoolean("legacy_renamed", true).commit()
        // anuluj wszystkie zaplanowane zadania
        runCatching { WorkManager.getInstance(ctx).cancelAllWork() }
        EventLog.add(ctx, "Aktualizacja: przeniesione ustawienia i baza z nazwy DriveTrack")
    }
}
