package pl.solrerio.app

import android.content.Context

/**
 * Zapisuje zmiany miejsca z edytora: nazwa, rodzaj, promień, kształt i margines,
 * a dla miejsca nieudostępnionego przez kogoś innego także kategorię i kolor,
 * jeśli się zmieniły.
 */
suspend fun savePlaceEdit(
    context: Context,
    place: UserPlace,
    edit: PlaceEdit,
) {
    // nazwa, rodzaj, promień, kształt; kategoria i kolor zostają domyślne
    Remote.updatePlace(
        context,
        place.id,
        edit.name,
        edit.kind,
        edit.radius,
        area = if (edit.square && !place.isSquare()) squareRing(place.lat, place.lon) else null,
        clearArea = !edit.square && place.isSquare(),
        marginM = edit.margin,
    )
    // styl tylko dla miejsca, którego nikt nam nie udostępnił
    if (place.sharedBy == null && (edit.categoryId != place.categoryId || edit.color != place.ownColor)) {
        // Runs only for a place not shared by someone else, and only when the category or colour
        // differs. Unchanged style makes no second request.
        Remote.setPlaceStyle(context, place.id, edit.categoryId, edit.color)
    }
}
