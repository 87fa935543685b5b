/*
 * Shows every team the user belongs to, with members, shared places, documentation groups and
 * recent events. One background load fetches the teams together with their events grouped by team
 * id. Bumping tick reruns that load, which is what the retry button does. The screen shows an
 * error, a loading state, an empty message or one card per team.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Centrum zespołów: skład, wspólne obiekty, dokumentacja i ostatnie zdarzenia każdego zespołu. */
@Composable
fun TeamHub(modifier: Modifier) {
    val ctx = LocalContext.current
    var data by remember { mutableStateOf<Pair<List<TeamInfo>, Map<Int, List<TeamEvent>>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // On failure, data from an earlier success is kept, but the error branch below takes
    // precedence, so only the error shows.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) { loadTeamsWithEvents(ctx) }.onSuccess { data = it; error = null }.onFailure { error = it.message ?: it.toString() }
    }
    val d = data
    when {
        // The error is checked before data, so a failed retry replaces a loaded list with the
        // error view.
        error != null -> ErrorContent(error ?: "", onRetry = { tick++ })
        d == null -> LoadingContent()
        d.first.isEmpty() -> Text("Nie należysz do żadnego zespołu.", modifier.padding(24.dp))
        else -> LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Teams are keyed by id. A team with no entry in the events map gets an empty list,
            // and its card has no "Ostatnio" section.
            items(d.first, key = { it.id }) { t -> TeamHubCard(t, d.second[t.id].orEmpty()) }
        }
    }
}

@Composable
private fun TeamHubCard(t: TeamInfo, events: List<TeamEvent>) = AdminCard {
    // The star marks teams where the user's own role is "admin".
    Text(t.name + (if (t.myRole == "admin") " ★" else ""), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Text("osoby: ${t.members.size} · obiekty: ${t.places.size} · dokumentacja: ${t.docs}",
        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Members whose role is "admin" get a leading star, and the current user is marked "(Ty)".
    Text(t.members.joinToString(", ") { (if (it.role == "admin") "★ " else "") + it.name + (if (it.me) " (Ty)" else "") },
        style = MaterialTheme.typography.bodySmall)
    t.places.forEach { p ->
        Text("${p.name}" + (p.updatedBy?.let { " – $it, ${TeamEvents.time(p.updatedAt)}" } ?: ""), style = MaterialTheme.typography.bodySmall)
    }
    t.docGroups.forEach { g -> Text("${g.name}: ${g.count} ${TeamEvents.plZdjec(g.count)}, dni: ${g.days}, ostatnio ${g.lastDay}", style = MaterialTheme.typography.bodySmall) }
    // The header appears only when there are events, so an empty section is never drawn.
    if (events.isNotEmpty()) SectionHeader("Ostatnio")
    events.forEach { e ->
        Text("${e.author} ${TeamEvents.text(e)}" + (if (e.place.isNotBlank()) " – ${e.place}" else ""), style = MaterialTheme.typography.bodySmall)
        Text(TeamEvents.time(e.updatedAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
