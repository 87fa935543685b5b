package pl.solrerio.app

import android.content.Context

/** Usuwa miejsce przez [Remote]; błąd zwracany w [Result]. */
suspend fun removePlaceCatching(
    context: Context,
    place: UserPlace,
): Result<Unit> = runCatching { Remote.deletePlace(context, place.id) }
