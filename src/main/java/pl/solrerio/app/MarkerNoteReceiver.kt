package pl.solrerio.app

/** Ostatnio zapisane zadania według clientId (do dopisania notatki z powiadomienia). */
object MarkerNoteReceiver {
    val lastSaved = mutableMapOf<String, Marker>()
}
