/*
 * Switches sharing of one place on or off through Remote; run wraps any thrown error in a Result.
 */
package pl.solrerio.app

import android.content.Context

/**
 * Włącza lub wyłącza udostępnianie miejsca.
 */
internal class PlaceShareToggle(
    private val context: Context,
    private val place: UserPlace,
    private val on: Boolean,
) {
    fun run() = runCatching { Remote.setPlaceShare(context, place.id, on) }
}
