package pl.solrerio.app

import android.content.Context

/** Usuwa miejsce przez [Remote]. */
suspend fun removePlace(
    context: Context,
    place: UserPlace,
) {
    // No catching here, so a failed delete throws to the caller.
    Remote.deletePlace(context, place.id)
}
