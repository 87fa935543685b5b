/*
 * Keeps the shared places state in step with the remote source. runPlacesRefresh first refetches
 * if the in-memory copy is older than five seconds. It then polls a stamp through Prefs with no
 * end, refetching whenever a new stamp differs from the last one seen, and stops only when its
 * coroutine is cancelled. refetchPlaces reads on the IO dispatcher and, on success, updates the
 * list, clears the error and records the fetch time.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun runPlacesRefresh(
    ctx: Context,
    places: MutableState<List<UserPlace>>,
    errorState: MutableState<String?>
) {
    val remotePrefs = Prefs(ctx)
    val now = System.currentTimeMillis()
    val placesCacheAge = now - pl.solrerio.app.PlacesMem.fetchedAt
    // Example: a fetch 3 s ago skips this refetch, and one 6 s ago triggers it.
    if (placesCacheAge > 5_000L) {
        refetchPlaces(ctx, places, errorState)
    }
    val stampFromPrefs = withContext(kotlinx.coroutines.Dispatchers.IO) { remotePrefs.loadPrefsStamp() }
    // -1 marks "no stamp known yet"
    var knownStamp = stampFromPrefs ?: -1L
    var newStamp = withContext(kotlinx.coroutines.Dispatchers.IO) {
        remotePrefs.loadNewStampIfAny(knownStamp)
    }
    // Keep polling the stamp: wait when none is available, refetch when it changes.
    while (true) {
        if (newStamp == null) {
            delay(15_000L)
        } else if (newStamp != knownStamp) {
            knownStamp = newStamp
            refetchPlaces(ctx, places, errorState)
        }
        newStamp = withContext(kotlinx.coroutines.Dispatchers.IO) {
            remotePrefs.loadNewStampIfAny(knownStamp)
        }
    }
}

suspend fun refetchPlaces(
    ctx: Context,
    places: MutableState<List<UserPlace>>,
    errorState: MutableState<String?>
): Result<List<UserPlace>> {
    val readResult: Result<List<UserPlace>> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            Result.success(Remote.places(ctx))
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }
    // On failure no state changes, errorState included, and the caller gets the failure back.
    if (readResult.isSuccess) {
        val loadedPlaces: List<UserPlace> = readResult.getOrThrow()
        val currentPlaces: List<UserPlace> = places.value
        if (loadedPlaces != currentPlaces) {
            places.value = loadedPlaces
        }
        errorState.value = null
        pl.solrerio.app.PlacesMem.fetchedAt = System.currentTimeMillis()
    }
    return readResult
}
