package pl.solrerio.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Downloads the APK from a fixed server path and installs it through a PackageInstaller session.
 * Latest-version data from the manifest is stored in Prefs.
 */
object Updater {
    private const val APK_PATH = "/app/solrerio.apk"

    fun currentCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    fun currentName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    /** Zwraca opis dostępnej aktualizacji lub null, gdy jest aktualna.
     *  Brak manifestu (404) = aktualizacje nie są udostępnione → null, bez błędu. */
    fun check(ctx: Context): AppUpdate? {
        val p = Prefs(ctx)
        val (code, body) = Api.requestAt(
            p.serverUrl, p.token.takeIf { it.isNotBlank() }, "GET", "/app/version.json", null
        )
        // A 404 returns before anything is stored, so the saved latestAppCode and latestAppNotify
        // keep their earlier values.
        if (code == 404) return null
        if (code != 200) throw java.io.IOException("HTTP $code")
        val o = JSONObject(body)
        // optLong gives 0 when the field is missing, and 0 never exceeds a positive installed
        // code.
        val lat = o.optLong("version_code")
        // Stored before the comparison, so it is saved even when no update is offered.
        p.latestAppCode = lat
        val notify = level(o.optString("notify"))
        p.latestAppNotify = notify
        return if (lat > currentCode(ctx))
            AppUpdate(lat, o.optString("version_name"), o.optString("notes"), notify) else null
    }

    /**
     * Anything else, including an empty or missing field, becomes "quiet".
     */
    fun level(v: String): String = when (v) { "normal", "important" -> v; else -> "quiet" }

    /** Znacznik zainstalowanej wersji względem kodów wersji zapamiętanych dla kanałów.
     *  stable/beta = zainstalowana wersja jest tą aktywną w danym kanale.
     *  old = starsza niż stable; beta_old = nowsza niż aktywna w kanale.
     *  "" = versionCode nie pasuje do żadnej aktywnej. */
    fun myTag(ctx: Context): String {
        val p = Prefs(ctx)
        val mine = currentCode(ctx)
        val stable = p.stableCode
        val beta = p.betaCode
        return when {
            mine <= 0 -> ""
            // Exact matches are tested before the ordering checks, so a code equal to beta but
            // below stable is "beta", not "old".
            stable > 0 && mine == stable -> "stable"
            beta > 0 && mine == beta -> "beta"
            stable > 0 && mine < stable -> "old"
            stable > 0 && mine > stable -> "beta_old"
            // With no stable code, only codes above beta are "beta_old". A code below beta gets
            // "".
            stable == 0L && beta > 0 && mine > beta -> "beta_old"
            else -> ""     // nie odpowiada żadnej aktywnej wersji
        }
    }

    /** Pobiera APK (z paskiem postępu) do pliku w cache i przekazuje go
     *  systemowi przez sesję PackageInstaller. Odmawia w trakcie nagrywania przejazdu. */
    fun install(ctx: Context, u: AppUpdate, onProgress: (Float) -> Unit) {
        // Checked before downloading, so nothing is fetched while a ride is being recorded.
        if (TrackingService.running)
            throw IOException("trwa nagrywanie przejazdu – zaktualizuj po jego zakończeniu")
        // Plik tymczasowy w cache aplikacji, usuwany zawsze po zakończeniu.
        val tmp = File(ctx.cacheDir, "update.apk")
        try {
            download(ctx, tmp, onProgress)
            handOver(ctx, u, tmp, onProgress)
        } finally {
            // Runs on failure too. After a commit the bytes were already copied into the session.
            tmp.delete()
        }
    }

    /** Pobiera APK-a ze STAŁEJ ścieżki na serwerze do zwykłego pliku w cache. */
    private fun download(ctx: Context, tmp: File, onProgress: (Float) -> Unit) {
        val base = Prefs(ctx).serverUrl.trimEnd('/')
        val c = URL("$base$APK_PATH").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 60_000            // max przerwa między pakietami danych
            Prefs(ctx).token.takeIf { it.isNotBlank() }
                ?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // Checked before reading, so an error body is never saved as the APK.
            if (c.responseCode != 200) throw IOException("pobieranie: HTTP ${c.responseCode}")
            // contentLengthLong = 64-bit; contentLength (int) przepełnia się powyżej 2 GiB.
            val total = c.contentLengthLong

            c.inputStream.use { inp ->
                FileOutputStream(tmp).use { out -> pump(inp, out, total, 0f, 0.85f, onProgress) }
            }
        } finally {
            c.disconnect()
        }
    }

    /** Przekazuje pobrany plik do sesji PackageInstaller i zatwierdza ją. */
    private fun handOver(ctx: Context, u: AppUpdate, tmp: File, onProgress: (Float) -> Unit) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)     // odrzuć sesję, jeśli APK to nie my
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // Once created, the session must be committed or abandoned. The catch below abandons it.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { s ->
                FileInputStream(tmp).use { inp ->
                    s.openWrite("solrerio.apk", 0, tmp.length()).use { out ->
                        pump(inp, out, tmp.length(), 0.85f, 1f, onProgress)
                        // Makes the written bytes durable before commit hands them to the
                        // installer.
                        s.fsync(out)
                    }
                }
                // FLAG_MUTABLE: system dokleja wynik instalacji do intentu.
                val cb = PendingIntent.getBroadcast(
                    ctx, sessionId,
                    Intent(ctx, UpdateReceiver::class.java).putExtra("name", u.name),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                s.commit(cb.intentSender)
            }
            EventLog.add(ctx, "Aktualizacja: pobrano wersję ${u.name}, instalacja")
        } catch (e: Exception) {
            // runCatching keeps an abandon failure from hiding the original exception.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    /** Przepompowuje bajty i raportuje postęp w zakresie [from..to]. */
    private fun pump(
        input: InputStream, out: OutputStream,
        total: Long, from: Float, to: Float, onProgress: (Float) -> Unit
    ) {
        val buf = ByteArray(1 shl 20)         // bufor 1 MiB
        var read = 0L
        var lastPct = -1
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            read += n
            if (total > 0) {
                // Raport tylko przy zmianie o pełny 1 %.
                val pct = (100 * read / total).toInt()
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(from + (to - from) * pct / 100f)
                }
            }
        }
        out.flush()
    }

    /** Android 8+: instalacja dozwolona tylko z jawnie włączonego źródła. */
    fun permissionIntent(ctx: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}")
        )
}
