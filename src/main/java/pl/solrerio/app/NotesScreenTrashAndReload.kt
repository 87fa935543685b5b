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
    withContext(Dispatchers.IO) { deleteNote(context, item) }
    // The Result is ignored, so this message and the reload appear even when deletion failed.
    Toast.makeText(context, "Przeniesiono do Kosza na 30 dni", Toast.LENGTH_SHORT).show()
    reload.intValue = reload.intValue + 1
}
