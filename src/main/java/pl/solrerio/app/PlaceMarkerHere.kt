/*
 * Shows a short toast, awaits addMarkerHere, and on success stores the returned marker and
 * increments reload; any thrown error is shown in a long toast with its message.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun placeMarkerHere(
    ctx: Context,
    adding: MutableState<Boolean>,
    newMarker: MutableState<Marker?>,
    reload: MutableIntState,
) {
    Toast.makeText(
        ctx,
        "Ustalam pozycję…",
        0,
    ).show()
    val result = runCatching { addMarkerHere(ctx) }
    // Cleared before branching, so the adding flag resets on both success and failure.
    adding.value = false
    if (result.isSuccess) {
        newMarker.value = result.getOrThrow()
        reload.intValue = reload.intValue + 1
    }
    result.exceptionOrNull()?.let { throwable ->
        Toast.makeText(
            ctx,
            "Nie udało się: " + throwable.message,
            1,
        ).show()
    }
}
