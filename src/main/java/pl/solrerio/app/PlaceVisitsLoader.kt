/*
 * Loads one place's visit history by its id, with errors wrapped in the returned Result.
 */
package pl.solrerio.app

import android.content.Context

/** Wczytuje historię odwiedzin miejsca. */
internal class PlaceVisitsLoader(
    private val context: Context,
    private val place: UserPlace,
) {
    fun run() = runCatching { loadVisits(context, place.id) }
}
