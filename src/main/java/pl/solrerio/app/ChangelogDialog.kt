package pl.solrerio.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dziennik zmian aplikacji z serwera (GET /api/changelog, markdown), wiersz po wierszu. */
@Composable
fun ChangelogDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { loadChangelog(ctx) } }
            .onSuccess { lines = it.orEmpty().lines().filter { l -> l.isNotBlank() } }
            .onFailure { error = it.message ?: it.toString() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = aboutChangelogLabel,
        text = {
            val list = lines
            when {
                error != null -> Text("Nie udało się pobrać: $error", color = MaterialTheme.colorScheme.error)
                list == null -> CircularProgressIndicator()
                else -> LazyColumn(Modifier.heightIn(max = 480.dp)) { items(list.size) { i -> ChangelogEntry(list, i) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = aboutCloseButtonLabel) },
    )
}
