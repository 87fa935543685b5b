/*
 * Updates a place's stay on the server, from the from state's current value to to.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun setLodgingStay(
    ctx: Context,
    place: UserPlace,
    to: String,
    from: MutableState<String>,
) {
    Remote.setStay(ctx, place.id, from.value, to)
}
