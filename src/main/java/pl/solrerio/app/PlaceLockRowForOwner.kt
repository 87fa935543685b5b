/*
 * Shows a place's edit lock as a row with an icon, a title and a description, and for the owner a
 * switch that calls setPlaceLockRemote. Switching on first opens a confirmation dialog, while
 * switching off sends the request at once. While a request runs, the busy flag disables the
 * switch. When it ends, a toast reports the outcome, and onChanged runs only on success.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wiersz z przełącznikiem blokady miejsca (tylko do odczytu). Przełącznik widzi
 * wyłącznie właściciel; pozostali dostają sam opis stanu blokady.
 */
@Composable
private fun PlaceLockRow(place: UserPlace, isOwner: Boolean, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the start of setLock until the remote result arrives, whether it succeeded or
    // failed; it keeps the switch disabled so the owner cannot start a second request meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Only decides whether the dialog is shown; it is set by switching on and cleared by
    // confirming, cancelling or dismissing.
    var confirmLock by remember { mutableStateOf(false) }

    // Runs the remote call on Dispatchers.IO and comes back to the composition's scope to reset
    // busy, show the toast and call onChanged.
    fun setLock(value: Boolean) {
        busy = true
        scope.launch {
            // The result is checked with isSuccess below; on failure the toast shows the exception
            // message, which may be null.
            val result = withContext(Dispatchers.IO) { setPlaceLockRemote(context, place, value) }
            busy = false
            Toast.makeText(
                context,
                if (result.isSuccess) {
                    if (value) "Zablokowano – tylko do odczytu" else "Odblokowano"
                } else "Nie udało się: ${result.exceptionOrNull()?.message}",
                Toast.LENGTH_LONG,
            ).show()
            // The switch is bound to place.readOnly with no local copy, so it shows the new
            // position only once the caller passes in an updated place; onChanged is skipped on
            // failure, so the switch keeps the stored value.
            if (result.isSuccess) {
                onChanged()
            }
        }
    }

    Row(
        Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp).heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locked places use the tertiary container colour for the icon and both texts, unlocked
        // ones the plain surface colours.
        val tint = if (place.readOnly) MaterialTheme.colorScheme.onTertiaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the remaining width, which pushes the switch to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            // Nie-właściciel nie ma przełącznika, więc opis mówi, kto zdejmuje blokadę.
            val title: String
            val desc: String
            if (place.readOnly) {
                title = "Tylko do odczytu"
                // For a locked team place seen by a non-owner this builds "zmiany i usuwanie
                // wyłączone – odblokowuje administrator zespołu". Without a teamId the last word
                // is left out. The owner sees only the first phrase, since the owner has the
                // switch.
                desc = buildString {
                    append("zmiany i usuwanie wyłączone")
                    if (!isOwner) {
                        append(" – odblokowuje administrator")
                        if (place.teamId != null) append(" zespołu")
                    }
                }
            } else {
                title = "Blokada zmian"
                desc = "wyłączona – lokalizację można zmieniać"
            }
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                color = if (place.readOnly) MaterialTheme.colorScheme.onTertiaryContainer
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                desc,
                style = MaterialTheme.typography.bodySmall,
                color = if (place.readOnly) MaterialTheme.colorScheme.onTertiaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Non-owners get no switch, so from this row they cannot reach setLock or the dialog.
        if (isOwner) {
            Switch(
                checked = place.readOnly,
                onCheckedChange = { wantOn ->
                    // włączenie blokady wymaga potwierdzenia, zdjęcie idzie od razu
                    if (wantOn) confirmLock = true
                    else setLock(false)
                },
                enabled = !busy,
            )
        }
    }

    // The dialog is drawn outside the Row. The confirm button clears confirmLock before calling
    // setLock(true), so the dialog closes as the request starts.
    if (confirmLock) {
        AlertDialog(
            onDismissRequest = { confirmLock = false },
            title = { Text("Zablokować zmiany?") },
            text = {
                val odwroc = if (isOwner) "Odwrócisz ją ty w każdej chwili."
                else "Odwróci ją wyłącznie administrator zespołu – przy następnym rozgarnięciu ustali z tobą parametry."
                Text(
                    "Blokada zmian (tylko do odczytu) uniemożliwi dalsze zmiany i usunięcie " +
                        "tej lokalizacji – także przez innych członków zespołu. Parametry " +
                        "miejsca staną się zablokowane. $odwroc",
                )
            },
            confirmButton = {
                Button(onClick = { confirmLock = false; setLock(true) }) { Text("Zablokuj") }
            },
            dismissButton = { TextButton(onClick = { confirmLock = false }) { Text("Anuluj") } },
        )
    }
}
