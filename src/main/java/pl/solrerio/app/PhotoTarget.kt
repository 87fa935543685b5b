package pl.solrerio.app

// Cel zdjęcia: miejsce (`place_id`) albo pinezka (`marker` = client_id pinezki).
// Gdy ustawione oba, pierwszeństwo ma placeId.
data class PhotoTarget(val placeId: Int? = null, val marker: String? = null) {
  /**
   * Neither id set gives an empty query; add() still queues it.
   */
  val query: String get() = when {
    placeId != null -> "place_id=$placeId"
    marker != null -> "marker=$marker"
    else -> ""
  }

  // Klucz do filtrowania kolejki na widoku konkretnego miejsca/pinezki ("p$id" dla miejsca,
  // "m$client_id" dla pinezki).
  val key: String get() = when {
    // The "p"/"m" prefixes keep place and marker keys apart; PhotoSyncWorker tests the "m" prefix.
    placeId != null -> "p$placeId"
    marker != null -> "m$marker"
    else -> "none"
  }
}
