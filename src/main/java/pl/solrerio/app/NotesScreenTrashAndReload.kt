package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Przeniesienie do kosza + info + odswiezenie listy.
suspend fun trashNoteAndReload(
    context: Context,
    item: NoteItem,
    reload: MutableIntState,
) {
    val result = withContext(Dispatchers.IO) { deleteNote(context, item) }
    if (result.isFailure) {
        Toast.makeText(context, "Nie udało się przenieść do Kosza", Toast.LENGTH_SHORT).show()
        return
    }
    // This message and the reload appear only when deletion succeeded.
    Toast.makeText(context, "Przeniesiono do Kosza na 30 dni", Toast.LENGTH_SHORT).show()
    reload.intValue = reload.intValue + 1
}
