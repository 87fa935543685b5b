/*
 * Lets the user edit a place's note, holding a last-saved baseline and an editable draft that
 * reset whenever the place id changes. A save button appears only while the trimmed draft differs
 * from the baseline. The button passes the draft to PlaceStore's setNote in a coroutine, then
 * updates the baseline and calls onSaved.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.coroutines.launch

// ── Place note editor ─────────────────────────────────────────────────────────

@Composable
internal fun PlaceNote(place: UserPlace, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // All note state is reset when a different place is shown.
    val initialNote = place.note
    // savedNote changes only after setNote returns, so if the call throws, the draft stays dirty
    // and the button stays visible.
    var savedNote  by remember(place.id) { mutableStateOf(initialNote) }
    var draftNote  by remember(place.id) { mutableStateOf(initialNote) }
    var saving     by remember(place.id) { mutableStateOf(false) }

    // Trimming ignores edge whitespace, so "cafe " against a saved "cafe" is not dirty and shows
    // no button.
    val dirty       = draftNote.trim() != savedNote.trim()

    // Typed text is cut to 500 characters, and the field is disabled while saving, so the draft
    // cannot change mid-save.
    OutlinedTextField(
        value = draftNote,
        onValueChange = { draftNote = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { notesLabel() },
        placeholder = { notesPlaceholder() },
        enabled = !saving,
        trailingIcon = if (dirty) ({
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        try {
                            PlaceStore(context).setNote(place.id, draftNote)
                            savedNote = draftNote
                            onSaved()
                        } finally {
                            // Runs even when setNote throws, so the field is re-enabled either
                            // way.
                            saving = false
                        }
                    }
                },
                enabled = !saving,
            ) { saveButtonContent() }
        }) else null,
        singleLine = false,
        minLines = 1,
        maxLines = 5,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
        ),
    )
}
