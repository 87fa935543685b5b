/*
 * Shows a row saying whom a place is shared with, plus a switch that turns sharing on or off.
 * Turning sharing on saves at once. Turning it off first opens a confirm dialog, and its confirm
 * button calls the same save routine. During the save, a spinner replaces the switch. The result
 * is shown in a toast, and onChanged runs only after a successful save. The switch position comes
 * from place.noShare, so it moves only when the caller passes updated place data.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wiersz udostępniania lokalizacji. Gdy miejsce nie jest nikomu udostępnione, nic nie pokazuje.
 */
@Composable
fun PlaceShareRow(place: UserPlace, onChanged: () -> Unit) {
    // When sharedTo is null, the row renders nothing, so all later text can use the non-null
    // sharedTo.
    val sharedTo = place.sharedTo ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Trwa zapis zmiany udostępnienia.
    var saving by remember(place.id) { mutableStateOf(false) }
    // Pytanie o potwierdzenie przed wyłączeniem udostępniania.
    var confirmRevoke by remember(place.id) { mutableStateOf(false) }

    // Sets saving before launching, so the spinner replaces the switch at once and a second toggle
    // cannot start while the save runs.
    fun set(share: Boolean) {
        saving = true
        scope.launch {
            // The toggle runs on the IO dispatcher. withContext then returns to the scope's
            // dispatcher before saving is cleared and the toast is shown.
            val r = withContext(Dispatchers.IO) { PlaceShareToggle(context, place, share).run() }
            // Cleared on both success and failure, so the switch always comes back.
            saving = false
            val msg = if (r.isSuccess)
                if (share) "Udostępniona: $sharedTo" else "Nie jest już udostępniana"
            else "Nie udało się: ${r.exceptionOrNull()?.message}"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            // Dane są odświeżane tylko po udanym zapisie.
            if (r.isSuccess) onChanged()
        }
    }

    // Dismissing or pressing cancel only clears the flag. Confirming clears it and then calls
    // set(false).
    if (confirmRevoke) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            title = { Text("Przestać udostępniać ${place.name}?") },
            text = {
                Text("Lokalizacja zniknie u: $sharedTo. Kto ma przy niej zdjęcia, zachowa ją jako własną. Udostępnianie możesz włączyć ponownie.")
            },
            confirmButton = {
                TextButton(onClick = { confirmRevoke = false; set(false) }) { Text("Przestań") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke = false }) { Text("Anuluj") }
            },
        )
    }

    // Taken from noShare, not from sharedTo, so the row can show a recipient while the switch is
    // off.
    val shared = !place.noShare
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the remaining width, so the switch or spinner keeps its
            // size at the row's end.
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text("Lokalizacja udostępniona: $sharedTo", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Kliknij, aby przestać udostępniać",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (saving) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                // The switch does not flip by itself: checked stays bound to place.noShare until
                // onChanged leads to fresh data.
                Switch(
                    checked = shared,
                    // Wyłączenie wymaga potwierdzenia, włączenie zapisuje od razu.
                    onCheckedChange = { on ->
                        if (on) {
                            set(true)
                        } else {
                            confirmRevoke = true
                        }
                    },
                )
            }
        }
    }
}
