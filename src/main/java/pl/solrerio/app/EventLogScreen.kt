/*
 * Shows the event log kept in the local database. A lifecycle-bound loop reads up to 500 entries
 * every 2 seconds into Compose state, and the list draws each one with an alternating background
 * and a colored stripe that logKind picks from the message text. The buttons copy the formatted
 * entries to the clipboard, clear the database and then bump a counter that restarts the loop, or
 * upload through Api.sendLog off the main thread. A switch saves the auto-upload flag in Prefs.
 */
package pl.solrerio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Format czasu i strefa czasowa wpisów — na poziomie pliku, tworzone raz.
private val logTimeFmt = java.time.format.DateTimeFormatter
    .ofPattern("dd.MM HH:mm:ss", PL)
/**
 * This is read once, when the file is first loaded, so a time zone change made later while the
 * process is alive does not affect how times are shown.
 */
private val logZone = java.time.ZoneId.systemDefault()

/** Dziennik zdarzeń — wpisy z bazy odświeżane co 2 s, z przyciskami
 * kopiowania, czyszczenia i wysyłki na serwer. */
@Composable
fun EventLogScreen(modifier: Modifier) {
    val context = LocalContext.current
    // remember keeps the same Db instance across recompositions, so the loop below and the buttons
    // share one handle.
    val db = remember { Db.get(context) }
    // Each pair is an epoch-millisecond timestamp and a message, shown in the order db.events
    // returns them.
    var events by remember {
        mutableStateOf<List<Pair<Long, String>>>(emptyList())
    }
    // Licznik czyszczenia — wymusza ponowny odczyt z bazy zamiast czekać
    // do 2 s na kolejny obieg pętli.
    var reload by remember { mutableIntStateOf(0) }

    // Odświeżaj tylko, gdy ekran jest widoczny (STARTED).
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // Klucz `reload` — zmiana licznika (kasowanie) natychmiast restartuje
    // odczyt z bazy; sama pętla co 2 s zostaje dla nowych wpisów.
    LaunchedEffect(lifecycle, reload) {
        // repeatOnLifecycle cancels the block when the screen drops below STARTED and runs it
        // again from the top when it returns, so the first read on return happens right away.
        lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            while (true) {
                // The read runs on the IO dispatcher, and the result is assigned back on the
                // effect's own context, so state is always written outside IO.
                events = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    db.events(500)
                }
                // delay is cancellable, so leaving STARTED or a change of `reload` ends the loop
                // during this wait.
                delay(2_000)
            }
        }
    }

    // prefs.token is read on every recomposition to decide whether Send is enabled.
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // This flag disables Send and changes its label for as long as one upload is running, which
    // blocks a second tap.
    var sending by remember { mutableStateOf(false) }
    // Przełącznik automatycznej wysyłki dziennika na serwer, zapisywany w Prefs.
    var autoUpload by remember { mutableStateOf(prefs.autoLogUpload) }
    // Kolor pasków zebry — liczony poza LazyColumn, bo MaterialTheme.colorScheme
    // wymaga kontekstu @Composable.
    val zebra = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        ) {
            // Copies the snapshot currently shown, in the same order and time format as the rows,
            // with two spaces before each message, for example "05.03 14:07:09  Start nagrywania".
            OutlinedButton(onClick = {
                val text = events.joinToString("\n") { (time, message) ->
                    logTimeFmt.format(
                        java.time.Instant.ofEpochMilli(time).atZone(logZone),
                    ) + "  " + message
                }
                val clip = context.getSystemService(ClipboardManager::class.java)
                clip.setPrimaryClip(ClipData.newPlainText("Dziennik Floki", text))
                Toast.makeText(context, "Skopiowano ${events.size} wpisów",
                Toast.LENGTH_SHORT)
                .show()
            }, enabled = events.isNotEmpty()) { Text("Kopiuj") }
            // Clearing finishes on IO before `reload++`, so the restarted loop reads the already
            // emptied table.
            OutlinedButton(onClick = {
                scope.launch {
                    kotlinx.coroutines.withContext(Dispatchers.IO) { db.clearEvents() }
                    reload++
                }
            }, enabled = events.isNotEmpty()) { Text("Wyczyść") }
            // `sending` is set before the coroutine starts, so the next recomposition already
            // shows the button as disabled.
            OutlinedButton(onClick = {
                sending = true
                scope.launch {
                    val result = kotlinx.coroutines.withContext(Dispatchers.IO) {
                        // runCatching turns any exception from the upload into a Result, so a
                        // failure ends up in a toast and does not crash the screen.
                        runCatching { Api.sendLog(context) }
                    }
                    // This is reset before fold, so the button comes back after both success and
                    // failure.
                    sending = false
                    // n is the number of entries sent; 0 gives the "nothing new" message and any
                    // other value is shown as a count.
                    val text = result.fold(
                        onSuccess = { n ->
                            if (n == 0) {
                                "Nic nowego do wysłania"
                            } else {
                            "Wysłano $n wpisów na serwer"
                            }
                        },
                        onFailure = { "Nie udało się: ${it.message}" },
                    )
                    Toast.makeText(context, text, Toast.LENGTH_LONG)
                    .show()
                }
            }, enabled = !sending && prefs.token.isNotBlank()) {
                Text(if (sending) "Wysyłanie…" else "Wyślij")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Wysyłaj dziennik na serwer automatycznie (razem z przejazdami)",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The local state is loaded from Prefs only once, so each toggle writes both to keep
            // them in step.
            Switch(
                checked = autoUpload,
                onCheckedChange = {
                    autoUpload = it
                    prefs.autoLogUpload = it
                },
            )
        }
        HorizontalDivider()

        // This note is shown above the LazyColumn, which draws no rows for an empty list.
        if (events.isEmpty()) {
            Text(
                "Dziennik jest pusty. Wpisy pojawią się przy wykryciu jazdy, " +
                    "połączeniu Bluetooth, starcie i końcu nagrywania.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // Rows at even indexes get the tint and rows at odd indexes stay transparent, so rows
            // 0, 2 and 4 are shaded.
            itemsIndexed(events) { index, (time, message) ->
                val kind = logKind(message)
                // IntrinsicSize.Min makes the row as tall as its tallest child, so the 4 dp stripe
                // with fillMaxHeight reaches the bottom of a message that wraps over several
                // lines.
                Row(modifier = Modifier.fillMaxWidth()
                    .background(if (index % 2 == 0) zebra else Color.Transparent)
                    .height(IntrinsicSize.Min)
                    .padding(end = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                ) {
                    Box(Modifier.width(4.dp).fillMaxHeight().background(kind.color))
                    // The timestamp column has a fixed width, so every message starts at the same
                    // x position.
                    Text(logTimeFmt.format(java.time.Instant.ofEpochMilli(time).atZone(logZone)),
                    modifier = Modifier.width(112.dp)
                    .padding(start = 8.dp, top = 5.dp, bottom = 5.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    )
                    Text(message,
                    modifier = Modifier.padding(vertical = 5.dp),
                    color = if (kind == LogKind.Error)
                    MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Rodzaj wpisu rozpoznawany po treści, bez względu na wielkość liter.
 * Kolejność gałęzi ma znaczenie — wygrywa pierwsze dopasowanie. */
private fun logKind(message: String): LogKind {
    // Kotlin's lowercase() does not depend on locale, so "Błąd" and "BŁĄD" both match the
    // lowercase prefixes.
    val m = message.lowercase()
    // Because the first match wins, "Błąd GPS" counts as Error and not Gps, and "Czujniki: brak
    // GPS" counts as Sensors.
    return when {
        m.startsWith("błąd") -> LogKind.Error
        "nagrywani" in m || m.startsWith("start") || m.startsWith("koniec") -> LogKind.Recording
        m.startsWith("bluetooth") || "z autem" in m -> LogKind.Bluetooth
        m.startsWith("czujniki") -> LogKind.Sensors
        "gps" in m || m.startsWith("off-road") -> LogKind.Gps
        // The prefix "wysła" covers forms such as "wysłano" and "wysłane".
        m.startsWith("wysła") || m.startsWith("wysyłka") || m.startsWith("import") -> LogKind.Upload
        m.startsWith("znacznik") || m.startsWith("zadanie") || m.startsWith("cel wizyty")
            || m.startsWith("wizyta") || m.startsWith("zdjęcie") || m.startsWith("dokumentacja") -> LogKind.Field
        m.startsWith("aktualizacja") -> LogKind.Update
        // Any message that no branch matches, including an empty one, falls through to Other.
        m.startsWith("alert burzowy") || m.startsWith("alert meteo") -> LogKind.Weather
        else -> LogKind.Other
    }
}
