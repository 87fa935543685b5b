/*
 * Saves the form on the IO dispatcher, shows a long toast with the error message if saving failed,
 * and then increments the reload counter either way.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Zapis formularza + toast bledu + odswiezenie listy.
suspend fun saveNoteAndReload(
    item: NoteItem?,
    context: Context,
    pid: Int?,
    text: String,
    sharedWith: List<Int>,
    reload: MutableIntState,
) {
    // The network call runs off the caller's thread, and the toast below runs back on it.
    val r = withContext(Dispatchers.IO) {
        saveNote(item, context, pid, text, sharedWith)
    }
    r.exceptionOrNull()?.let {
        Toast.makeText(context, "Nie zapisano: ${it.message}", Toast.LENGTH_LONG).show()
    }
    reload.intValue = reload.intValue + 1
}
