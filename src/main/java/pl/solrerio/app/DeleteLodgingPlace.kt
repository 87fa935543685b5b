/*
 * Deletes the given place on the server by its id.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun deleteLodgingPlace(ctx: Context, place: UserPlace) {
    Remote.deletePlace(ctx, place.id)
}
