/*
 * Shows team duties in a scrolling list split into upcoming and past sections, with a dialog to
 * add or edit a duty and a confirmation to delete one. DutiesScreen loads the list on the IO
 * dispatcher whenever the `reload` counter changes, and it passes that counter to the save, edit
 * and delete calls. The screen-level states `adding`, `editing` and `deleting` decide which dialog
 * is open. DutyDialog holds its own text and chip state and returns parsed values through
 * `onSave`.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable slot lambdas are kept as top-level values, so each call site passes the same instance
 * instead of building a new lambda on every recomposition.
 */
private val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Usuń", color = MaterialTheme.colorScheme.error)
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

private val deleteDialogText: @Composable () -> Unit = {
    Text("Usunąć dyżur?")
}

private val writeDutyLabel: @Composable RowScope.() -> Unit = {
    Text("Wpisz dyżur")
}

private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * The Int is the index that stickyHeader passes in, and it is unused here. The surface background
 * keeps rows that scroll under the pinned header from showing through.
 */
private val upcomingHeader: @Composable LazyItemScope.(Int) -> Unit = {
        Text(
            "Nadchodzące",
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
    }

private val pastHeader: @Composable LazyItemScope.(Int) -> Unit = {
        Text(
            "Minione",
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall
        )
    }

/**
 * The hint refers to DutyDialog's default dates, which are the next Saturday, or today if today is
 * a Saturday.
 */
private val emptyHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Nic nie wpisano. „Wpisz dyżur” podpowiada najbliższą sobotę.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

private val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Zapisz")
}

private val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

    /**
     * These two are plain `() -> Unit` because FilterChip and OutlinedTextField labels take no
     * receiver scope.
     */
    private val jaLabel: @Composable () -> Unit = {
    Text("ja")
}

    private val noteLabel: @Composable () -> Unit = {
    Text("Notatka (opcjonalnie)")
}

/**
 * The day is not padded and the month is, so day 5 of month 3 prints as "5.03." followed by the
 * four-digit year.
 */
private val DUTY_DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("d.MM.yyyy")

/** Dyżury zespołów: nadchodzące i minione (od miesiąca wstecz do trzech naprzód), dodanie, edycja, usunięcie. */
@Composable
fun DutiesScreen(modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // LaunchedEffect is keyed on this value, so each change of the counter restarts the load.
    val reload = remember { mutableIntStateOf(0) }
    // This is read once per composition lifetime, so the upcoming/past split and the dialog
    // defaults stay on the same day even if the screen stays open past midnight.
    val today = remember { LocalDate.now() }
    // Null means nothing has loaded yet and shows the spinner. An empty list shows the hint
    // instead.
    var duties by remember { mutableStateOf<List<Duty>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is kept as a MutableState rather than a delegate so the state object itself can be
    // handed to SetEditingDuty.
    val editing = remember { mutableStateOf<Duty?>(null) }
    var adding by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Duty?>(null) }
    // On failure the previous list is kept and only a null list becomes empty, so the spinner
    // stops while the error row appears. The next successful load clears the error.
    LaunchedEffect(reload.intValue) {
        withContext(Dispatchers.IO) { loadDuties(context, today) }
            .onSuccess { duties = it; error = null }
            .onFailure { error = it.message; if (duties == null) duties = emptyList() }
    }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "add") { Button(onClick = { adding = true }, content = writeDutyLabel) }
        // The error row sits above whatever list is already shown, instead of replacing it.
        error?.let { e -> item(key = "err") { Text(e, color = MaterialTheme.colorScheme.error) } }
        val list = duties
        when {
            list == null -> item(key = "load", content = loadingItem)
            list.isEmpty() -> item(key = "empty", content = emptyHint)
            else -> {
                // A duty stays upcoming until its end date has passed, so one that started
                // yesterday and ends today is still upcoming.
                val (upcoming, past) = list.partition { !it.to.isBefore(today) }
                // Upcoming duties are sorted nearest start first and past ones most recent first.
                // The index gives the headers the distinct keys "h0" and "h1".
                listOf(upcoming.sortedBy { it.from } to upcomingHeader, past.sortedByDescending { it.from } to pastHeader)
                    .forEachIndexed { i, (rows, header) ->
                        if (rows.isNotEmpty()) stickyHeader(key = "h$i", content = header)
                        // Both sections share one lazy list, so duty ids must be unique across
                        // them, because a duplicate key makes the lazy list throw.
                        items(rows, key = { it.id }) { d ->
                            DutyCard(d, onEdit = SetEditingDuty(d, editing), onDelete = { deleting = d })
                        }
                    }
            }
        }
    }
    val edited = editing.value
    // Passing a non-null `edited` puts the dialog in edit mode. Both flags are cleared before the
    // coroutine starts, so the dialog closes at once.
    if (adding || edited != null) DutyDialog(edited, today, onDismiss = { adding = false; editing.value = null }) { team, user, from, to, note ->
        adding = false; editing.value = null
        scope.launch {
            // An edit sends only dates and note, and the team and user chosen in the dialog are
            // ignored, which matches the dialog hiding its chips when editing.
            if (edited != null) editDuty(context, edited, from, to, note, reload)
            else saveDuty(context, team, user, from, to, note, reload)
        }
    }
    // The confirm button clears `deleting` first and then deletes the captured `d`, so the dialog
    // disappears while the call runs.
    deleting?.let { d ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = deleteDialogText,
            confirmButton = { TextButton(onClick = { deleting = null; scope.launch { deleteDuty(context, d.id, reload) } }, content = deleteLabel) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelButtonLabel) },
        )
    }
}

@Composable
private fun DutyCard(d: Duty, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The range is shown only when the end date differs from the start, so a one-day
                // duty shows a single date.
                Text(
                    d.from.format(DUTY_DAY_FMT) + if (d.to != d.from) " – " + d.to.format(DUTY_DAY_FMT) else "",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(d.team + " · " + d.user + if (d.mine) " (ja)" else "", style = MaterialTheme.typography.bodySmall)
                if (d.note.isNotBlank()) Text(d.note, style = MaterialTheme.typography.bodySmall)
            }
            // Edit and delete are offered only for duties marked `canEdit`.
            if (d.canEdit) {
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Edytuj") }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Usuń", tint = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Nowy dyżur (zespół, „ja”, daty, notatka) albo edycja [duty] (daty i notatka). */
@Composable
private fun DutyDialog(
    duty: Duty?,
    today: LocalDate,
    onDismiss: () -> Unit,
    onSave: (team: Int, user: Int?, from: LocalDate, to: LocalDate, note: String) -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val teams = remember { prefs.teams }
    // With `nextOrSame`, a Saturday maps to itself and a Sunday to six days later.
    val saturday = remember { today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)) }
    // The default is the edited duty's team, then the first saved team. With no teams it is null,
    // which keeps Save disabled.
    var team by remember { mutableStateOf(duty?.teamId ?: teams.firstOrNull()?.first) }
    var me by remember { mutableStateOf(duty?.mine ?: true) }
    // Dates are edited as ISO text, so the defaults are written in the same yyyy-mm-dd form that
    // `LocalDate.parse` reads back.
    var from by remember { mutableStateOf((duty?.from ?: saturday).toString()) }
    var to by remember { mutableStateOf((duty?.to ?: saturday).toString()) }
    var note by remember { mutableStateOf(duty?.note ?: "") }
    // Both fields are re-parsed on every recomposition after trimming spaces, and any text that
    // does not parse becomes null.
    val fromDate = runCatching { LocalDate.parse(from.trim()) }.getOrNull()
    val toDate = runCatching { LocalDate.parse(to.trim()) }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = formDialog,
        title = { Row(content = writeDutyLabel) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Team and "ja" chips appear only for a new duty, and choosing a team chip
                // replaces the previous choice.
                if (duty == null) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    teams.forEach { (id, name) -> FilterChip(selected = team == id, onClick = { team = id }, label = { Text(name) }) }
                    FilterChip(selected = me, onClick = { me = !me }, label = jaLabel)
                }
                OutlinedTextField(from, { from = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("od (rrrr-mm-dd)") },
                    isError = fromDate == null)
                // The end field is flagged when it does not parse or falls before a valid start.
                // Equal dates are accepted.
                OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("do (rrrr-mm-dd)") },
                    isError = toDate == null || (fromDate != null && toDate.isBefore(fromDate)))
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = noteLabel)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(team!!, if (me) prefs.userId else null, fromDate!!, toDate!!, note.trim()) },
                enabled = team != null && fromDate != null && toDate != null && !toDate.isBefore(fromDate),
                content = saveLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelDialogButtonLabel) },
    )
}
