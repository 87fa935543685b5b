package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Zespół miejsca: przekazanie zespołowi z listy moich zespołów albo zabranie z zespołu. */
@Composable
fun PlaceTeamRow(place: UserPlace, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val teams = remember { Prefs(ctx).teams }
    var picking by remember(place.id) { mutableStateOf(false) }
    var busy by remember(place.id) { mutableStateOf(false) }
    // dom i nocleg nie mają zespołu; cudze udostępnione miejsce zmienia właściciel
    if (place.kind == "home" || place.kind == "lodging" || place.sharedBy != null) return
    if (teams.isEmpty() && place.teamId == null) return

    fun set(teamId: Int?) {
        picking = false
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { setPlaceTeamResult(ctx, place, teamId) }
            busy = false
            Toast.makeText(ctx, if (r.isSuccess) (teams.firstOrNull { it.first == teamId }?.let { "Zespół: ${it.second}" } ?: "Bez zespołu")
                else "Nie udało się: ${r.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            if (r.isSuccess) onChanged()
        }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IcText(R.drawable.ic_group, place.teamName?.let { "Zespół: $it" } ?: "Bez zespołu", Modifier.weight(1f),
            MaterialTheme.typography.bodyMedium, iconSize = 16.dp)
        if (place.canEdit && !place.readOnly) TextButton(onClick = { picking = true }, enabled = !busy) {
            Text(if (place.teamId == null) "Przekaż zespołowi" else "Zmień zespół")
        }
    }
    if (picking) AlertDialog(
        onDismissRequest = { picking = false },
        title = { Text("Zespół: ${place.name}") },
        text = {
            Column {
                teams.forEach { (id, name) ->
                    TextButton(onClick = { set(id) }, enabled = id != place.teamId) { Text(name) }
                }
                if (place.teamId != null) TextButton(onClick = { set(null) }) { Text("Bez zespołu") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { picking = false }) { Text("Anuluj") } },
    )
}
