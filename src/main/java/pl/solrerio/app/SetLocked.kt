/*
 * Provides two helpers that run a server-side place change on IO from a UI scope. Each holds a
 * MutableState flag true for the whole call, so the caller can disable its switch. setLocked
 * reports both outcomes with a Toast and calls onChanged only on success. applyShare calls the
 * caller's toast on success and shows its own error Toast, tagged with status, on failure.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Blokada „tylko do odczytu” na serwerze; [morphing] wygasza przełącznik na czas zapisu. */
internal fun setLocked(
    scope: CoroutineScope, morphing: MutableState<Boolean>, ctx: Context,
    onChanged: () -> Unit, place: UserPlace, lock: Boolean,
) {
    morphing.value = true
    scope.launch {
        val r = withContext(Dispatchers.IO) { setPlaceLockRemote(ctx, place, lock) }
        // Cleared before anything is reported, on both outcomes. By the time onChanged runs, the
        // switch is enabled again.
        morphing.value = false
        Toast.makeText(
            ctx,
            if (r.isSuccess) (if (lock) "Zablokowano – tylko do odczytu" else "Odblokowano")
            else "Nie udało się: ${r.exceptionOrNull()?.message}",
            Toast.LENGTH_LONG,
        ).show()
        if (r.isSuccess) onChanged()
    }
}

/** Włączenie udostępniania; [pending] wygasza przełącznik, po sukcesie [toast]. */
internal fun applyShare(
    scope: CoroutineScope, pending: MutableState<Boolean>, ctx: Context, status: String,
    toast: () -> Unit, place: UserPlace, on: Boolean,
) {
    pending.value = true
    scope.launch {
        val r = withContext(Dispatchers.IO) { PlaceShareToggle(ctx, place, on).run() }
        pending.value = false
        if (r.isSuccess) toast()
        else Toast.makeText(ctx, "Nie udało się ($status): ${r.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
