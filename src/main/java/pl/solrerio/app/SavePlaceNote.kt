/*
 * Saves the note off the main thread and always clears the busy flag, then updates state or shows
 * the error in a long Toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePlaceNote(
    context: Context, place: UserPlace, text: MutableState<String>,
    busy: MutableState<Boolean>, onChanged: () -> Unit, saved: MutableState<String>,
) {
    val res = withContext(Dispatchers.IO) { savePlaceNoteRemote(context, place, text) }
    busy.value = false
    // Both states get the trimmed text before onChanged runs, so " milk " becomes "milk".
    res.onSuccess { saved.value = text.value.trim(); text.value = saved.value; onChanged() }
    res.exceptionOrNull()?.let { Toast.makeText(context, "Nie zapisano: ${it.message}", Toast.LENGTH_LONG).show() }
}
