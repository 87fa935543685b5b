package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private suspend fun savePhotoAndReport(context: Context, photo: Photo, saving: MutableState<Boolean>) {
    val result = runCatching { savePhotoToGallery(context, photo) }
    // The flag is cleared on both success and failure, before the toast. A null exception message
    // shows as "null".
    saving.value = false
    val message = result.fold(
        onSuccess = { "Zapisano w Galerii (Pictures/SolreRio)" },
        onFailure = { "Nie zapisano: ${it.message}" },
    )
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
