/*
 * Sends a new place to Remote.createPlace, combining the fields of a PlaceEdit with the latitude
 * and longitude of the given location.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location

fun CreatePlaceTask(
  ctx: Context,
  e: PlaceEdit,
  loc: Location,
) {
  // The edit's own area wins; without one, a square ring around the location is used only when
  // e.square is set, otherwise null.
  Remote.createPlace(
    ctx, e.name, e.kind, loc.latitude, loc.longitude,
    e.radius, e.categoryId, e.color, area = e.area ?: squareRing(loc.latitude, loc.longitude).takeIf { e.square }, marginM = e.margin,
    teamId = e.teamId, share = e.share, shareTo = e.shareTo,
  )
}
