package pl.solrerio.app

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Chipy przystanku (PlanStopChips): akcja otwiera okno ekranu planu albo od razu zmienia plan.

internal fun purposeAction(stop: PlanStop, editPurpose: MutableState<PlanStop?>) { editPurpose.value = stop }

@Composable
internal fun purposeLabel(stop: PlanStop) = Text(stop.purpose.ifBlank { "Cel" }, maxLines = 1)

/** Godzina „na HH:MM” z zegara; zmiana przelicza plan. */
internal fun fixedAction(
    stop: PlanStop, context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, stops: SnapshotStateList<PlanStop>,
    plan: MutableState<DayPlan?>, error: MutableState<String?>, day: MutableState<String>,
) {
    val (h, m) = (stop.fixed ?: "09:00").split(':').map { it.toIntOrNull() ?: 0 }
    TimePickerDialog(context, { _, hh, mm ->
        planAct(scope, busy, stops, plan, error) {
            PlanApi.update(context, stop.id, JSONObject().put("fixed_time", "%02d:%02d".format(hh, mm)))
        }
    }, h, m, true).show()
}

@Composable
internal fun fixedLabel(stop: PlanStop) = Text(stop.fixed?.let { "na $it" } ?: "Godzina")

/** Krzyżyk chipa godziny: przystanek bez stałej godziny. */
@Composable
internal fun fixedTrailing(
    scope: CoroutineScope, context: Context, day: MutableState<String>, stop: PlanStop, busy: MutableState<Boolean>,
    stops: SnapshotStateList<PlanStop>, plan: MutableState<DayPlan?>, error: MutableState<String?>,
) = Ic(Icons.Filled.Close, 16.dp, contentDescription = "Usuń", modifier = Modifier.clickable {
    planAct(scope, busy, stops, plan, error) { PlanApi.update(context, stop.id, JSONObject().put("fixed_time", JSONObject.NULL)) }
})

internal fun stayingAction(stop: PlanStop, staying: MutableState<PlanStop?>) { staying.value = stop }

@Composable
internal fun stayingLabel(stop: PlanStop) = Text("${stop.stayMin} min")

internal fun sharingAction(stop: PlanStop, sharing: MutableState<PlanStop?>) { sharing.value = stop }

@Composable
internal fun sharedLabel(stop: PlanStop) = Text(if (stop.shared) stop.partners.joinToString { it.name } else "Wspólny z…", maxLines = 1)

/** Okna ekranu planu; każde otwiera się swoim stanem i zmienia plan przez [act]. */
@Composable
internal fun PlanDialogs(
    day: MutableState<String>, stops: SnapshotStateList<PlanStop>, plan: MutableState<DayPlan?>,
    busy: MutableState<Boolean>, error: MutableState<String?>, removing: MutableState<PlanStop?>,
    editPurpose: MutableState<PlanStop?>, staying: MutableState<PlanStop?>, sharing: MutableState<PlanStop?>,
    adding: MutableState<Boolean>, copying: MutableState<Boolean>, departing: MutableState<Boolean>,
    act: (() -> DayPlan) -> Unit,
) {
    val ctx = LocalContext.current
    removing.value?.let { s ->
        AlertDialog({ removing.value = null },
            confirmButton = { TextButton({ removing.value = null; act { PlanApi.delete(ctx, s.id) } },
                content = ComposableSingletonsPlanScreen.removeConfirmButtonText) },
            dismissButton = { TextButton({ removing.value = null }, content = ComposableSingletonsPlanScreen.removeCancelButtonText) },
            icon = ComposableSingletonsPlanScreen.removeDialogIcon,
            title = ComposableSingletonsPlanScreen.removeDialogTitle, text = { Text(s.name) })
    }
    if (departing.value) AlertDialog({ departing.value = false },
        confirmButton = { TextButton({
            departing.value = false
            val (h, m) = (plan.value?.depart ?: "08:00").split(':').map { it.toIntOrNull() ?: 0 }
            TimePickerDialog(ctx, { _, hh, mm ->
                act { PlanApi.order(ctx, day.value, stops.map { it.id }, "%02d:%02d".format(hh, mm)) }
            }, h, m, true).show()
        }, content = ComposableSingletonsPlanScreen.departTimeButtonText) },
        dismissButton = { Row {
            TextButton({ departing.value = false; act { PlanApi.order(ctx, day.value, stops.map { it.id }, "auto") } },
                content = ComposableSingletonsPlanScreen.departAutoButtonText)
            TextButton({ departing.value = false }, content = ComposableSingletonsPlanScreen.departCloseButtonText)
        } },
        title = ComposableSingletonsPlanScreen.departDialogTitle)
    if (adding.value) {
        var q by remember { mutableStateOf("") }
        val here = remember { RecentFixes.best(10 * 60_000L)?.first }
        val inPlan = stops.map { it.placeId }.toSet()
        val list = DocPlaces.all(ctx).filter { it.kind != "home" && it.id !in inPlan && it.name.contains(q.trim(), true) }
            .sortedBy { if (here != null) it.distanceM(here.latitude, here.longitude) else 0f }
        AlertDialog({ adding.value = false },
            confirmButton = { TextButton({ adding.value = false }, content = ComposableSingletonsPlanScreen.addDialogCloseButtonText) },
            title = ComposableSingletonsPlanScreen.addDialogTitle,
            text = { Column {
                OutlinedTextField(q, { q = it }, singleLine = true, label = ComposableSingletonsPlanScreen.addSearchLabel)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(list.size, PlanAddDialogItemsDefault2({ (it as DocPlace).id }, list), PlanAddDialogItemsDefault1) { i ->
                        PlanAddDialogItemsDefault4(list, { id -> adding.value = false; act { PlanApi.add(ctx, day.value, id) } }, here)(this, i)
                    }
                }
            } })
    }
    editPurpose.value?.let { s ->
        var text by remember(s.id) { mutableStateOf(s.purpose) }
        AlertDialog({ editPurpose.value = null },
            confirmButton = { TextButton({ editPurpose.value = null; act { PlanApi.update(ctx, s.id, JSONObject().put("purpose", text.trim())) } },
                content = ComposableSingletonsPlanScreen.purposeSaveButtonText) },
            dismissButton = { TextButton({ editPurpose.value = null }, content = ComposableSingletonsPlanScreen.purposeCancelButtonText) },
            title = { Text(s.name) },
            text = { OutlinedTextField(text, { text = it }, label = ComposableSingletonsPlanScreen.purposeFieldLabel) })
    }
    sharing.value?.let { s ->
        val me = Prefs(ctx).userId
        val team = remember(s.id) { mutableStateOf<AdminTeam?>(null) }
        val picked = remember(s.id) { mutableStateOf(s.partners.map { it.userId }.toSet()) }
        LaunchedEffect(s.id) { team.value = withContext(Dispatchers.IO) { PlanShareDialogLookup(ctx, s, me)(this) } }
        AlertDialog({ sharing.value = null },
            confirmButton = { TextButton({
                sharing.value = null
                act { PlanApi.update(ctx, s.id, JSONObject().put("shared_with", JSONArray(picked.value.toList())).put("team_id", team.value?.id)) }
            }, enabled = team.value != null, content = ComposableSingletonsPlanScreen.shareSaveButtonText) },
            dismissButton = { TextButton({ sharing.value = null }, content = ComposableSingletonsPlanScreen.shareCancelButtonText) },
            title = { Text(team.value?.name ?: s.name) },
            text = { Column {
                val t = team.value
                if (t == null) CircularProgressIndicator()
                else t.members.filter { it.userId != me && !it.disabled }.forEach { u ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(u.userId in picked.value, { on -> picked.value = if (on) picked.value + u.userId else picked.value - u.userId })
                        Text(u.name)
                    }
                }
            } })
    }
    if (copying.value) {
        val days = remember { mutableStateOf<List<Pair<String, Int>>?>(null) }
        LaunchedEffect(Unit) {
            val r = withContext(Dispatchers.IO) { planCopyDays(ctx, day.value) }
            days.value = r.getOrDefault(emptyList()).filter { it.first != day.value && it.second > 0 }
            r.exceptionOrNull()?.let { error.value = it.message }
        }
        AlertDialog({ copying.value = false },
            confirmButton = { TextButton({ copying.value = false }, content = ComposableSingletonsPlanScreen.copyDialogCloseButtonText) },
            title = ComposableSingletonsPlanScreen.copyDialogTitle,
            text = {
                val list = days.value
                if (list == null) CircularProgressIndicator()
                else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(list.size, PlanCopyDialogItemsDefault2({ (it as Pair<*, *>).first!! }, list), PlanCopyDialogItemsDefault1) { i ->
                        PlanCopyDialogItemsDefault4(list) { from -> copying.value = false; act { PlanApi.copy(ctx, from, day.value) } }(this, i)
                    }
                }
            })
    }
    staying.value?.let { s ->
        var min by remember(s.id) { mutableIntStateOf(s.stayMin) }
        AlertDialog({ staying.value = null },
            confirmButton = { TextButton({ staying.value = null; act { PlanApi.update(ctx, s.id, JSONObject().put("stay_min", min)) } },
                content = ComposableSingletonsPlanScreen.staySaveButtonText) },
            dismissButton = { TextButton({ staying.value = null }, content = ComposableSingletonsPlanScreen.stayCancelButtonText) },
            title = ComposableSingletonsPlanScreen.stayDialogTitle,
            text = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton({ min = (min - 15).coerceAtLeast(15) }, content = ComposableSingletonsPlanScreen.stayMinusButtonText)
                Text("$min min")
                TextButton({ min += 15 }, content = ComposableSingletonsPlanScreen.stayPlusButtonText)
            } })
    }
}
