package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Drobne części ekranów administracji.

/** Teksty wspólne okien administracji. */
object Copy {
    const val USER_LABEL = "Imię / nazwa konta"
    const val CANCEL = "Anuluj"
}

/** Awatar konta: krótki awatar (emoji) albo pierwsza litera nazwy, w kółku. */
@Composable
fun Avatar(avatar: String?, name: String, size: Dp, modifier: Modifier = Modifier) {
    val text = avatar?.takeIf { it.isNotBlank() && it.length <= 4 } ?: name.take(1).uppercase()
    Box(modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SectionHeader(title: String) {
    Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** Wybór zespołu (chipy) do zakładki reguł. */
@Composable
fun TeamPicker(bundle: AdminBundle, selectedTeamId: MutableState<Int?>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        bundle.teams.forEach { t ->
            FilterChip(selected = selectedTeamId.value == t.id, onClick = { selectedTeamId.value = t.id }, label = { Text(t.name) })
        }
    }
}

@Composable
fun ConfirmDeleteDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text("Usunąć $name?") },
        confirmButton = { TextButton(onClick = onConfirm, content = deleteText) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelText) })
}

/** Wybór konta z listy; dotknięcie wybiera i kończy. */
@Composable
fun UserPickerDialog(title: String, users: List<AdminUser>, onDismiss: () -> Unit, onPick: (AdminUser) -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = { Column { users.forEach { u -> TextButton(onClick = { onPick(u) }) { Text(u.name) } } } },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = cancelText) })
}

@Composable
fun ErrorContent(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Nie udało się pobrać: $message", color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry) { Text("Spróbuj ponownie") }
    }
}

@Composable
fun LoadingContent() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
