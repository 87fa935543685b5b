/*
 * Provides a Compose row that backs up place data from the server and restores it. Export hands an
 * authenticated GET to the system DownloadManager, which saves GeoJSON into Downloads. Restore
 * reads the picked document into memory and posts it once as a dry run. It shows the returned
 * counts, then posts the same bytes again to import them. The picker callback, team chooser and
 * preview dialog share copyMenu, pendingTeam, pickedBytes, preview and busy, so pendingTeam must
 * be set before the picker launches. File and network work runs on Dispatchers.IO, and failures
 * come back as toasts.
 */
package pl.solrerio.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDate

/** Backup row: GeoJSON export to Downloads and restore with a preview of the changes. */
@Composable
fun BackupRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember without keys reads prefs and teams once per composition. teams holds pairs of team
    // id and display name, as the chooser dialog uses them.
    val prefs = remember { Prefs(ctx) }
    val teams = remember { prefs.teams }

    // null hides the chooser. "exp" makes a chosen target start an export, and any other value
    // makes it open the restore picker.
    var copyMenu by remember { mutableStateOf<String?>(null) }
    var pickedBytes by remember { mutableStateOf<ByteArray?>(null) }
    // 0 means the user's own places and a positive id means that team. The dry run and the real
    // import both read this value, so it is assigned before every filePicker.launch.
    var pendingTeam by remember { mutableStateOf(0) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A null uri means the picker was cancelled, so busy is never set.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            // Read the file and ask the server what a restore would change.
            val r = withContext(Dispatchers.IO) {
                // Bytes are paired with the preview so the confirming import sends exactly the
                // content that was previewed, without reading the file again. One runCatching
                // covers both the read and the dry run, so either failure reaches the same toast.
                runCatching { readBackupBytes(ctx, uri).let { b -> b to importPlaces(ctx, b, pendingTeam, "dry_run=1") } }
            }
            busy = false
            // Setting preview opens the preview dialog below.
            r.onSuccess { (b, p) -> pickedBytes = b; preview = p }
                .onFailure { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = {
                // With teams, ask which scope to export.
                if (teams.isEmpty()) downloadPlaces(ctx, 0) else copyMenu = "exp"
            }, modifier = Modifier.weight(1f)) { Text("Pobierz kopię") }
            OutlinedButton(onClick = {
                // With teams, ask which scope to restore into.
                if (teams.isEmpty()) { pendingTeam = 0; filePicker.launch(arrayOf("*/*")) } else copyMenu = "imp"
            }, modifier = Modifier.weight(1f), enabled = !busy) { Text(if (busy) "Sprawdzam…" else "Przywróć z kopii") }
        }
        Text(
            "Plik GeoJSON w folderze Pobrane – otworzysz go też w QGIS albo Google Earth. " +
                "Przywracanie najpierw pokazuje, co się zmieni.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    copyMenu?.let { mode ->
        AlertDialog(
            onDismissRequest = { copyMenu = null }, confirmButton = {}, dismissButton = {
                TextButton(onClick = { copyMenu = null }) { Text("Anuluj") }
            },
            title = { Text(if (mode == "exp") "Kopia czego?" else "Przywrócić co?") },
            text = { Column {
                // Target 0, the user's own places, is always listed first, followed by one entry
                // per team.
                val targets = listOf(0 to "Moje lokalizacje") + teams.map { it.first to "Obiekty zespołu ${it.second}" }
                targets.forEach { (id, label) -> TextButton(onClick = {
                copyMenu = null
                if (mode == "exp") downloadPlaces(ctx, id) else { pendingTeam = id; filePicker.launch(arrayOf("*/*")) }
            }, modifier = Modifier.fillMaxWidth()) { Text(label, modifier = Modifier.fillMaxWidth()) } } } },
        )
    }

    // optInt turns missing keys into 0. Any differing place makes the confirm button import with
    // overwrite=1. Otherwise, new places alone give a plain import, and with neither no confirm
    // button is shown. For example, added 3 and diff 2 shows "Przywróć i nadpisz" plus a
    // dismiss-side "Tylko nowe".
    preview?.let { p ->
        val added = p.optInt("added"); val same = p.optInt("same")
        val diff = p.optInt("diff"); val bad = p.optInt("bad")
        // A missing diff_names array gives an empty list, so the "Różne" section is left out.
        val diffNames = p.optJSONArray("diff_names")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        AlertDialog(onDismissRequest = { preview = null }, confirmButton = {
            if (diff > 0)
                TextButton(onClick = { preview = null; runImport(scope, pickedBytes, { busy = it }, ctx, pendingTeam, "overwrite=1") { toastDone(ctx, it) } }) { Text("Przywróć i nadpisz") }
            else if (added > 0)
                TextButton(onClick = { preview = null; runImport(scope, pickedBytes, { busy = it }, ctx, pendingTeam, "") { toastDone(ctx, it) } }) { Text("Przywróć") }
        }, dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // This only appears when both counts are positive. With diff 0, the confirm button
                // already performs the plain import.
                if (diff > 0 && added > 0)
                    TextButton(onClick = { preview = null; runImport(scope, pickedBytes, { busy = it }, ctx, pendingTeam, "") { toastDone(ctx, it) } }) { Text("Tylko nowe") }
                TextButton(onClick = { preview = null }) { Text("Anuluj") }
            }
        }, title = { Text("Przywracanie kopii") }, text = { Text(buildString {
            append("W pliku: ${p.optInt("total")}\n• nowe: $added\n• bez zmian: $same\n• różne od obecnych: $diff")
            if (bad > 0) append("\n• pominięte (błędne): $bad")
            if (diffNames.isNotEmpty()) append("\n\nRóżne: ").append(diffNames.joinToString(", "))
            if (added == 0 && diff == 0) append("\n\nNic do przywrócenia.")
        }) })
    }
}

/** Largest backup file that is read into memory. */
private const val MAX_BACKUP_BYTES = 20L * 1024 * 1024

/**
 * Holding bytes in the caller lets the dialog buttons reuse them. A null value returns before busy
 * is touched. busy is cleared before either success or the error toast runs.
 */
private fun runImport(
    scope: CoroutineScope, bytes: ByteArray?, setBusy: (Boolean) -> Unit,
    ctx: Context, team: Int, extra: String, done: (JSONObject) -> Unit,
) {
    val b = bytes ?: return
    setBusy(true)
    scope.launch {
        val r = withContext(Dispatchers.IO) { runCatching { importPlaces(ctx, b, team, extra) } }
        setBusy(false)
        r.onSuccess(done).onFailure { Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
    }
}

/**
 * DownloadManager performs the transfer itself, so no coroutine is needed. This code reports only
 * whether enqueueing succeeded.
 */
private fun downloadPlaces(ctx: Context, team: Int) {
    val prefs = Prefs(ctx)
    // LocalDate prints as yyyy-MM-dd, so team 3 gives "solrerio-zespol-3-<yyyy-MM-dd>.geojson".
    val name = (if (team > 0) "solrerio-zespol-$team" else "solrerio-lokalizacje") +
        "-" + LocalDate.now() + ".geojson"
    // A positive team adds ?team=id, and 0 requests the user's own places.
    val req = DownloadManager.Request(Uri.parse(prefs.serverUrl + "/api/places/export" + if (team > 0) "?team=$team" else ""))
        .addRequestHeader("Authorization", "Bearer ${prefs.token}")
        .setTitle(name)
        .setDescription("Kopia lokalizacji – SolreRio Suite")
        .setMimeType("application/geo+json")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
    try {
        ctx.getSystemService(DownloadManager::class.java).enqueue(req)
        Toast.makeText(ctx, "Pobieranie do folderu Pobrane…", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { Toast.makeText(ctx, "Nie udało się: ${e.message}", Toast.LENGTH_LONG).show() }
}

private fun toastDone(ctx: Context, r: JSONObject) {
    Toast.makeText(ctx, "Przywrócono: dodane ${r.optInt("added")}, nadpisane ${r.optInt("updated")}", Toast.LENGTH_LONG).show()
}

/** Reads the picked file, refusing it early when the provider reports a size over the cap,
 *  and again while copying for providers that don't report a size. */
internal fun readBackupBytes(ctx: Context, uri: Uri): ByteArray {
    // The result is -1 when the query gives no cursor, no row or a null size, and the check below
    // then skips it.
    val reported = ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
        ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L } ?: -1L
    if (reported > MAX_BACKUP_BYTES) throw IOException("Plik jest za duży (maks. 20 MB)")

    val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Nie mogę odczytać pliku")
    // The streamed count enforces the cap even for providers that report no size or the wrong
    // size.
    return input.use { stream ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val n = stream.read(buf)
            // read returns -1 at end of stream. A zero-length read also ends the loop.
            if (n <= 0) break
            total += n
            // The check runs before writing, so out never holds more than the cap. A file of
            // exactly 20 MiB passes, and one byte more throws.
            if (total > MAX_BACKUP_BYTES) throw IOException("Plik jest za duży (maks. 20 MB)")
            out.write(buf, 0, n)
        }
        out.toByteArray()
    }
}

/** Posts the backup to the server's import endpoint; throws with the server's error
 *  message, or the HTTP code when there is none. */
internal fun importPlaces(ctx: Context, body: ByteArray, team: Int, extra: String): JSONObject {
    // extra comes first, then team. For example, "dry_run=1" with team 3 gives
    // "?dry_run=1&team=3", while an empty extra with team 0 adds no query.
    val qs = listOfNotNull(
        if (extra.isBlank()) null else extra,
        if (team > 0) "team=$team" else null,
    ).joinToString("&")
    val (code, resp) = Api.request(Prefs(ctx), "POST",
        "/api/places/import" + if (qs.isNotEmpty()) "?$qs" else "", body)
    // A body that is not JSON leaves j null rather than throwing, so the HTTP code can still be
    // reported.
    val j = runCatching { JSONObject(resp) }.getOrNull()
    if (code != 200) {
        val msg = j?.optString("error").takeIf { !it.isNullOrBlank() } ?: "HTTP $code"
        throw IOException(msg)
    }
    // A 200 with an unparseable body yields an empty object, whose counts then read as 0 in the
    // preview and toasts.
    return j ?: JSONObject()
}
