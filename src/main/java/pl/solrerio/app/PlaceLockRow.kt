/*
 * Opens a parcel on the Geoportal map and draws the read-only lock row for a place. openParcelMap
 * builds a URL from the parcel's TERYT code and fires a view intent. PlaceLockRow works out
 * canChange from the stored admin flag and the place's team data. It hides itself for shared
 * places and otherwise shows a coloured card with an icon, a subtitle and, for users who may
 * change the lock, a switch. Locking goes through a confirmation dialog before setLocked runs,
 * while unlocking calls setLocked at once.
 */
package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Otwiera mape dzialek (mapy.geoportal.gov.pl, identifyParcel) na dzialce o danym kodzie TERYT.
 */
internal fun openParcelMap(context: Context, p: Parcel) {
    // Uri.encode percent-encodes reserved characters such as & or /, so the TERYT value stays a
    // single query parameter.
    val url = "https://mapy.geoportal.gov.pl/imapnext/imap/?identifyParcel=" + Uri.encode(p.teryt)
    // An implicit VIEW intent, so the system chooses which app opens the https link.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Przelacznik trybu "tylko do odczytu" miejsca. Zablokowanie wymaga potwierdzenia w oknie dialogowym,
 * odblokowanie dziala od razu. Wiersz nie jest pokazywany dla miejsc udostepnionych ani wtedy, gdy
 * uzytkownik nie moze zmienic blokady, a miejsce nie jest zablokowane.
 */
@Composable
fun PlaceLockRow(place: UserPlace, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The admin flag is read once and kept for as long as this composable stays in composition.
    val isAdmin = remember { Prefs(context).isAdmin }
    // Blokade moze zmieniac administrator aplikacji albo administrator zespolu, do ktorego nalezy miejsce.
    val canChange = isAdmin || (place.teamId != null && place.teamAdmin)
    // Keyed on place.id, so an open dialog closes when the row is reused for another place.
    var confirm by remember(place.id) { mutableStateOf(false) }
    // The state object itself, not its value, is passed to setLocked, so that call can flip it and
    // the switch below follows.
    val morphing = remember(place.id) { mutableStateOf(false) }

    // The remember calls above run before these exits, so they execute on every recomposition
    // whichever branch returns.
    if (place.sharedBy != null) return
    // A user who cannot change the lock still sees a locked place, with no switch, but sees
    // nothing for an unlocked one.
    if (!canChange && !place.readOnly) return

    // The dialog is only reached from the switch's on-path, so only locking asks for confirmation.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    setLocked(scope, morphing, context, onChanged, place, true)
                }) { Text("Zablokować") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Anuluj") } },
            title = { Text("Zablokować ${place.name}?") },
            text = {
                val extra = if (place.teamId != null) " Dotyczy wszystkich w zespole ${place.teamName ?: ""} (poza administratorami zespołu)." else ""
                Text("Tylko do odczytu: nikt poza Tobą nie zmieni nazwy, położenia, promienia ani obrysu i nie usunie lokalizacji, dopóki jej nie odblokujesz.$extra Zadania, zdjęcia i uwagi działają normalnie.")
            },
        )
    }

    // The tertiary container colour marks a locked place even when the switch is hidden.
    val bg = if (place.readOnly) MaterialTheme.colorScheme.tertiaryContainer
             else MaterialTheme.colorScheme.surfaceContainerHigh
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = bg) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val leadingIcon = if (place.readOnly) Icons.Outlined.Lock else Icons.Outlined.LockOpen
            Icon(leadingIcon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Tylko do odczytu", fontWeight = FontWeight.SemiBold)
                // Locked and changeable gives the unlock hint. Locked and not changeable names the
                // team if there is one. Unlocked rows get a team or a solo hint.
                val subtitle = if (place.readOnly) {
                    if (canChange) "Miejsce jest zablokowane. Odblokuj poniżej, żeby je ponownie zmieniać."
                    else if (place.teamName != null) "Zablokowane przez zespół ${place.teamName}. Nie można zmienić ani odblokować."
                    else "Zablokowane. Nie można zmienić ani odblokować."
                } else if (place.teamName != null)
                    "Ty i administratorzy zespołu ${place.teamName} możecie je zablokować i odblokować."
                else
                    "Zablokuj, żeby o przypadku nie zmieniło ani nie usunęło lokalizacji."
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(8.dp))
            // The switch exists only for users who may change the lock. For everyone else the row
            // is informational.
            if (canChange) {
                // Turning the switch on only sets confirm. Turning it off goes straight to
                // setLocked with false.
                Switch(
                    checked = place.readOnly,
                    enabled = !morphing.value,
                    onCheckedChange = {
                        if (it) confirm = true else setLocked(scope, morphing, context, onChanged, place, false)
                    },
                )
            }
        }
    }
}
