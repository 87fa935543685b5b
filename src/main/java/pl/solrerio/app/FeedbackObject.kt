/*
 * Keeps unsent feedback reports in a local queue and sends them, and talks to the feedback
 * endpoint for listing, status changes, images, badge counts and reply notifications. The queue is
 * a JSON array in SharedPreferences "feedback" under "pending"; each entry's photos are files
 * named by its client id and index. enqueue writes the files, then the entry, then schedules
 * FeedbackSyncWorker; sendPending posts entries in order and removes an entry and its files only
 * after its post succeeds. enqueue, sendPending and check are synchronized on the object, so these
 * three never interleave their read-modify-write of shared preferences.
 */
package pl.solrerio.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Zgłoszenia (serwer zgłoszeń przez [Server], "api_feedback.php"): lokalna kolejka niewysłanych
 * (SharedPreferences "feedback", klucz "pending"; zdjęcia w filesDir/feedback), lista, status,
 * zdjęcia i sprawdzanie odpowiedzi.
 */
object Feedback {
    private const val API = "api_feedback.php"
    /**
     * Notification ids are NOTIF_BASE plus the ticket id modulo 10000; for example, ticket 12345
     * gets 7500 + 2345 = 9845.
     */
    private const val NOTIF_BASE = 7500

    private fun sp(ctx: Context) = ctx.getSharedPreferences("feedback", Context.MODE_PRIVATE)
    /**
     * mkdirs runs on every call, so the folder exists before any file is written or read.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "feedback").apply { mkdirs() }

    val KINDS = linkedMapOf("bug" to "Błąd", "idea" to "Pomysł")
    /** Czego dotyczy zgłoszenie: klucz to nazwa ekranu ([Screen.name]). */
    val AREAS: Map<String, String> =
        Screen.entries.filter { it != Screen.More && it != Screen.Feedback }.associate { it.name to it.title } +
            ("other" to "Inne")
    val STATUS = linkedMapOf("open" to "Otwarte", "done" to "Zrobione")

    /**
     * An unknown code is returned unchanged, e.g. "question" stays "question".
     */
    fun kindLabel(kind: String): String = KINDS[kind] ?: kind

    /**
     * A null screen, or one left out of AREAS such as More or Feedback, gives "other".
     */
    fun areaFor(screen: Screen?): String = screen?.name?.takeIf { it in AREAS } ?: "other"

    private val TIME_FMT = DateTimeFormatter.ofPattern("d.MM.yyyy HH:mm")

    /** "2025-03-07 14:05:00" → "7.03.2025 14:05"; inny zapis bez zmian. */
    fun fmtTime(s: String): String =
        runCatching { LocalDateTime.parse(s.replace(' ', 'T')).format(TIME_FMT) }.getOrDefault(s)

    /**
     * A null versionName is reported as "?".
     */
    fun appVersion(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    /**
     * trim drops the space left at an edge when either part is blank.
     */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** Zgłoszenia czekające na wysłanie; nieczytelna kolejka liczy się jako pusta. */
    fun pending(ctx: Context): List<JSONObject> = runCatching {
        val a = JSONArray(sp(ctx).getString("pending", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so the
     * next pending call already sees the new list.
     */
    private fun savePending(ctx: Context, list: List<JSONObject>) =
        sp(ctx).edit().putString("pending", JSONArray(list).toString()).apply()

    /** Dopisuje zgłoszenie do kolejki (zdjęcia jako pliki) i planuje wysyłkę w tle. */
    @Synchronized
    fun enqueue(ctx: Context, kind: String, area: String, title: String, body: String, screen: String, images: List<ByteArray>) {
        // The random client id links the entry to its photo files and lets sendPending remove
        // exactly this entry after it is sent.
        val cid = UUID.randomUUID().toString()
        // Photo files are written before the entry is saved.
        images.forEachIndexed { i, b -> File(dir(ctx), "${cid}_$i.jpg").writeBytes(b) }
        // "images" stores only the photo count; sendPending rebuilds the names cid_0.jpg up to
        // cid_(count-1).jpg from it.
        savePending(ctx, pending(ctx) + JSONObject()
            .put("client_id", cid).put("kind", kind).put("area", area)
            .put("title", title).put("body", body).put("screen", screen)
            .put("source", "app").put("app_version", appVersion(ctx))
            .put("device", "${deviceName()}, Android ${Build.VERSION.RELEASE}")
            .put("images", images.size))
        FeedbackSyncWorker.schedule(ctx)
    }

    /**
     * Wysyła kolejkę po kolei; wysłane znika z kolejki. Pierwszy błąd przerywa (reszta czeka).
     * true = kolejka pusta.
     */
    @Synchronized
    fun sendPending(ctx: Context): Boolean {
        for (o in pending(ctx)) {
            val cid = o.optString("client_id")
            // With "images" 3, the names are cid_0.jpg, cid_1.jpg and cid_2.jpg.
            val files = (0 until o.optInt("images")).map { File(dir(ctx), "${cid}_$it.jpg") }
            val sent = runCatching {
                // Missing photo files are skipped, so an entry can be sent with fewer photos than
                // its count.
                val imgs = JSONArray(files.filter { it.exists() }.map { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) })
                // The entry is copied first, so replacing the count with the Base64 array and
                // adding action "add" leaves the queued object unchanged.
                Server.client(ctx).postJson(API, JSONObject(o.toString()).put("action", "add").put("images", imgs))
            }.isSuccess
            // On the first failure the rest of the queue and its files stay for a later run.
            if (!sent) return false
            files.forEach { it.delete() }
            // The queue is read again and filtered by client id instead of reusing the snapshot
            // taken before the loop.
            savePending(ctx, pending(ctx).filter { it.optString("client_id") != cid })
        }
        return true
    }

    /** Moje zgłoszenia; [all] (admin) – wszystkie o statusie [status] ("" = każdym). */
    fun list(ctx: Context, all: Boolean, status: String): List<FeedbackItem> =
        fetchFeed(ctx, all, status).getOrThrow()

    /** Oznacza odpowiedź jako przeczytaną; bez sieci zostaje nieprzeczytana. */
    fun markSeen(ctx: Context, id: Int) {
        runCatching { Server.client(ctx).postJson(API, JSONObject().put("action", "seen").put("id", id)) }
    }

    /** Zmiana statusu (admin); false przy błędzie. */
    fun setStatus(ctx: Context, id: Int, status: String): Boolean = runCatching {
        // The result only shows whether postJson threw.
        Server.client(ctx).postJson(API, JSONObject().put("action", "status").put("id", id).put("status", status))
    }.isSuccess

    /** Zdjęcie [index] zgłoszenia [id]; [thumb] – zmniejszone do ok. 240 px. */
    fun image(ctx: Context, id: Int, thumb: Boolean, index: Int): Bitmap? {
        val bytes = Server.client(ctx).getBytes("$API?image=$id&n=$index")
        // A sample size of 1 decodes the full image when no thumbnail is wanted.
        val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
        if (thumb) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The sample size doubles while the larger side divided by twice the current size is
            // still at least 240. For 1920 px: 960, 480 and 240 pass, 120 stops, so the size is 8
            // and the thumbnail is 240 px.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= 240) opts.inSampleSize *= 2
        }
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /** (nieprzeczytane, otwarte) – do odznaki. */
    fun badge(ctx: Context): Pair<Int, Int> {
        if (Prefs(ctx).token.isBlank()) return 0 to 0
        // list rethrows any fetch failure, so badge fails instead of returning zeros.
        val items = list(ctx, Prefs(ctx).isAdmin, "")
        return items.count { it.unread } to items.count { it.status == "open" }
    }

    /** Okresowe sprawdzanie odpowiedzi (FeedbackCheckWorker). */
    fun schedule(ctx: Context) {
        // KEEP leaves an existing schedule untouched; the check runs every 30 minutes and only
        // when a network is connected.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "feedback-check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(FeedbackCheckWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /**
     * Powiadamia o nowych odpowiedziach i zmianach statusu (nieprzeczytane zgłoszenia), każdej
     * zmianie raz; dotknięcie otwiera ekran zgłoszeń.
     */
    @Synchronized
    fun check(ctx: Context) {
        if (Prefs(ctx).token.isBlank()) return
        val unread = list(ctx, false, "").filter { it.unread }
        val told = sp(ctx).getStringSet("notified", emptySet()) ?: emptySet()
        // The key changes with status, reply time or comment count, so each such change is
        // notified once more.
        val now = unread.associateBy { "${it.id}|${it.status}|${it.repliedAt}|${it.comments.size}" }
        // The stored set is replaced before canNotify is checked, so changes seen while
        // notifications are blocked are not shown later.
        sp(ctx).edit().putStringSet("notified", now.keys).apply()
        if (!canNotify(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        (now - told).values.forEach { fb ->
            val id = NOTIF_BASE + fb.id % 10000
            // Without a reply, the status label is shown, or the raw status for an unknown code.
            val text = fb.reply.ifBlank { STATUS[fb.status] ?: fb.status }
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.putExtra("open_feedback", true)
            // The notification id doubles as the PendingIntent request code, giving each ticket
            // its own intent, and FLAG_UPDATE_CURRENT refreshes its extras.
            nm.notify(id, NotificationCompat.Builder(ctx, "feedback")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(fb.title.ifBlank { kindLabel(fb.kind) } + " #${fb.id}")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(ctx, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build())
        }
    }
}
