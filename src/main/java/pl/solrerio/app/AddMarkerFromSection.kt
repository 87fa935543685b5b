/*
 * Adds a marker through addMarkerHere. On success it opens the marker for editing, bumps reload
 * and calls onChanged; on failure it shows a long toast with the error.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun addMarkerFromSection(
    ctx: android.content.Context,
    adding: MutableState<Boolean>,
    onChanged: () -> Unit,
    editing: MutableState<Marker?>,
    reload: MutableIntState
) {
    val res = runCatching { addMarkerHere(ctx) }
    // Reset before either branch runs, so the flag clears on success and on failure alike.
    adding.value = false
    res.onSuccess {
        editing.value = it
        reload.intValue = reload.intValue + 1
        onChanged()
    }
    res.onFailure {
        android.widget.Toast.makeText(
            ctx,
            "Nie udało się: ${it.message}",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
