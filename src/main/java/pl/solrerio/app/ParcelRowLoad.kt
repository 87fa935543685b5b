/*
 * Fetches the parcels for a place id; any exception comes back as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

internal suspend fun loadParcelRow(context: Context, placeId: Int): Result<List<Parcel>> =
    runCatching { Remote.placeParcels(context, placeId) }
