/*
 * Shows the dialogs for the users screen. NewUserDialog reuses NameDialog to collect a trimmed
 * name, then runs NewUserSubmit in a coroutine. The two share a busy state, so the confirm button
 * stays disabled while a submit is in flight. The toggle helpers flip one AdminUser flag and pass
 * its key and new value to a callback.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.launch

// Each toggle reports the named feature flag with its value flipped.
internal fun toggleHaOdometer(onChange: (String, Boolean) -> Unit, user: AdminUser) = onChange("ha_odometer", !user.haOdometer)
internal fun togglePv(onChange: (String, Boolean) -> Unit, user: AdminUser) = onChange("pv", !user.pv)
internal fun toggleSharedFarms(onChange: (String, Boolean) -> Unit, user: AdminUser) = onChange("shared_farms", !user.sharedFarms)

@Composable
internal fun NewUserDialog(onDismiss: () -> Unit, onInvite: (InviteInfo) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState object is kept, not only delegated, so it can be passed to NewUserSubmit,
    // which writes false back into the same state that busy reads.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    NameDialog(
        title = "Nowa osoba",
        initial = "",
        onDismiss = onDismiss,
        busy = busy
    ) { name ->
        busy = true
        // busy is already true here, so the button disables before the coroutine runs;
        // NewUserSubmit clears it.
        scope.launch {
            NewUserSubmit(onInvite, context, name, busyState)()
        }
    }
}

@Composable
internal fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, busy: Boolean = false, onSubmit: (String) -> Unit) {
    // Without keys, remember keeps the first initial; a later change to initial does not reset the
    // typed text.
    var text by remember { mutableStateOf(initial) }
    // Input is cut to 60 characters and submitted trimmed, so "  Ala " becomes "Ala"; blank input
    // never enables confirm.
    AlertDialog(
        onDismissRequest = onDismiss, properties = formDialog,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it.take(60) }, label = { Text(Copy.USER_LABEL) }, modifier = Modifier.fillMaxWidth(), singleLine = true) },
        confirmButton = { TextButton(onClick = { onSubmit(text.trim()) }, enabled = text.isNotBlank() && !busy) { Text("Gotowe") } },
        dismissButton = { TextButton(onDismiss) { Text(Copy.CANCEL) } }
    )
}
